/*
 * A generic slot that pairs a value with an update flag and a timestamp. notifyUpdate or
 * setUpdated(true) stamps the time, isUpdated applies the delay, and reset rebuilds a default
 * value from the constructor's class.
 */
package com.meldara.communication;

import java.io.Serializable;

/**
 * Holds the latest value of one kind of receiver data, with the time it was last updated. A value
 * older than the delay counts as stale; a delay of -1 means it never goes stale.
 */
public class RealTimeData<T> implements Serializable {
    public T value;

    /**
     * The class is captured once, so reset can rebuild a value of the same runtime class even
     * after value has been replaced or set to null.
     */
    private final Class<?> initialType;
    private int delay = -1;
    private long updateTime = 0;
    private boolean updated = false;

    public RealTimeData(T value) {
        this.value = value;
        this.initialType = value == null ? null : value.getClass();
    }

    public void setDelay(int ms) {
        this.delay = ms;
    }

    public int getDelay() {
        return delay;
    }

    /** Marks the value as just updated. */
    public void notifyUpdate() {
        setUpdated(true);
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
        if (updated) {
            // Passing false keeps the old time, but isUpdated returns false in that case anyway.
            updateTime = System.currentTimeMillis();
        }
    }

    /** True when the value was updated and, with a delay set, no longer ago than the delay. */
    public boolean isUpdated() {
        if (!updated) {
            return false;
        }
        // For example, with a delay of 1000 an update 1200 ms ago gives false and one 800 ms ago
        // gives true. Any negative delay ignores age.
        return delay < 0 || System.currentTimeMillis() - updateTime <= delay;
    }

    /** Returns the value to its initial default (a fresh object of the initial type). */
    @SuppressWarnings("unchecked")
    public void reset() {
        updated = false;
        updateTime = 0;
        // A slot built with a null value resets to null.
        if (initialType == null) {
            value = null;
            return;
        }
        try {
            // This needs a no-argument constructor; setAccessible allows a private one. If
            // construction fails, the error is logged and value keeps its old object, while
            // updated is already false.
            java.lang.reflect.Constructor<?> c = initialType.getDeclaredConstructor();
            c.setAccessible(true);
            value = (T) c.newInstance();
        } catch (Exception e) {
            CommLogger.logException(e);
        }
    }

    /** Same as reset(): the held data goes back to its initial default. */
    public void resetData() {
        reset();
    }
}
