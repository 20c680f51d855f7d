/*
 * Enum with a single mode, RTK, carrying code 0.
 */
package com.meldara.communication;

/** Positioning mode of the receiver's $$IB setting. */
public enum FixMode {
    RTK(0);

    private final int value;

    FixMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only code 0 maps back to a mode; any other code, for example 1, throws
     * IllegalArgumentException.
     */
    public static FixMode fromValue(int value) {
        for (FixMode m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        throw new IllegalArgumentException("Unknown fix mode: " + value);
    }
}
