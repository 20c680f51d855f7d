/*
 * Gives each satellite system a fixed code from 0 to 3, stored apart from its ordinal, so
 * reordering the constants keeps their codes.
 */
package com.meldara.communication;

/** Satellite system of a tracked satellite or a sample. */
public enum SatelliteSystem {
    GPS(0), SBAS(1), GLONASS(2), BD2(3);

    private final int value;

    SatelliteSystem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any other code, e.g. 4, yields null.
     */
    public static SatelliteSystem fromValue(int value) {
        for (SatelliteSystem s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}
