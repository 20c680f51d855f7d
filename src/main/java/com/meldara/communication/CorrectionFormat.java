/*
 * Each format carries a fixed integer code, and fromValue maps a code back to its constant.
 */
package com.meldara.communication;

/**
 * Differential correction formats. The codes up to NovAtelx follow ComNames.names.
 */
public enum CorrectionFormat {
    RTCA(0), RTCM23(1), RTCM30(2), CMR(3), NovAtel(4), NovAtelx(5), RTCM32(6);

    private final int value;

    CorrectionFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches all seven constants in turn. An unknown code such as 7 or -1 throws instead of
     * returning null.
     */
    public static CorrectionFormat fromValue(int value) {
        for (CorrectionFormat f : values()) {
            if (f.value == value) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown correction format: " + value);
    }
}
