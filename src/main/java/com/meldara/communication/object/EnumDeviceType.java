/*
 * Device kinds whose int codes are their ordinals, so inserting or reordering constants changes
 * their codes.
 */
package com.meldara.communication.object;

public enum EnumDeviceType {
    UNKNOWN,

    QBOX8,

    QBOX8_U,

    QBOX5,

    QBOX6,

    V100,

    V90,

    V90_PLUS,

    IRTK2,

    IRTK3,

    A20,

    A12,

    SYSTEM;


    public int getValue() {
        return this.ordinal();
    }

    /**
     * forValue(12) gives SYSTEM, and 13 or more gives UNKNOWN; the value must not be negative.
     */
    public static EnumDeviceType forValue(int valueParam) {
        if (values().length > valueParam) {
            return values()[valueParam];
        }
        return UNKNOWN;
    }
}
