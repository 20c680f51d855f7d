/*
 * Two formats with codes 0 and 1; fromInt maps any other code, such as 5, to RTCM_2X, although
 * DiffServerInfo defaults to RTCM_3X.
 */
package com.meldara.communication.object;

public enum EnumRtcmFormat {

    RTCM_2X(0),
    RTCM_3X(1);

    private int intValue;

    private EnumRtcmFormat(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }

    public static EnumRtcmFormat fromInt(int value) {
        switch (value) {
            case 0:
                return RTCM_2X;
            case 1:
                return RTCM_3X;
            default:
                return RTCM_2X;
        }
    }
}
