/*
 * Gate that buffers items under the object's monitor and delivers them outside it, so the listener
 * never runs while the lock is held.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands items to a listener once a condition holds. Items added while the flag is false are held;
 * when it turns true they go to the listener in order, and later items go straight through.
 */
public class ConditionsTrueDo<T> {

    public interface ConditionsTrueListener<T> {
        void getParam(T t);
    }

    private final ConditionsTrueListener<T> mListener;
    private final List<T> mHeld = new ArrayList<>();
    private boolean mFlag;

    public ConditionsTrueDo(ConditionsTrueListener<T> listener) {
        mListener = listener;
    }

    public void setFlag(boolean flag) {
        // Setting false only closes the gate and keeps held items held. Setting true with nothing
        // held returns early, without copying.
        List<T> ready;
        synchronized (this) {
            mFlag = flag;
            if (!flag || mHeld.isEmpty()) {
                return;
            }
            // The backlog is copied and cleared inside the lock, then delivered outside it in
            // insertion order on the caller's thread.
            ready = new ArrayList<>(mHeld);
            mHeld.clear();
        }
        for (T t : ready) {
            mListener.getParam(t);
        }
    }

    /**
     * While the gate is closed the item is queued. Once it is open, the item is delivered on the
     * caller's thread after the lock is released.
     */
    public void add(T t) {
        synchronized (this) {
            if (!mFlag) {
                mHeld.add(t);
                return;
            }
        }
        mListener.getParam(t);
    }
}
