/*
 * Pairs each status with a fixed numeric code and a short English message, read through getCode
 * and getMessage. The codes run without gaps from 1101 to 1114 in declaration order. Listeners and
 * exceptions receive these numbers, not the enum ordinals, so an existing number must not be
 * changed or reused.
 */
package com.qx.wz.sdk.rtcm;

/**
 * Status codes NtripRtcmClient gives its listeners (onStatusChanaged) and puts in WzException.
 * QXWZ_STATUS_NTRIP_USER_MAX is the code the account service answers acquireAccount with when no
 * free NTRIP user is left; the client compares the server's code with it.
 */
public enum WzRtcmCode {
    /**
     * Codes 1101 to 1106 each name one invalid input.
     */
    QXWZ_STATUS_ILLEGAL_APP_KEY(1101, "illegal app key"),
    QXWZ_STATUS_ILLEGAL_APP_SECRET(1102, "illegal app secret"),
    QXWZ_STATUS_ILLEGAL_DEVICE_ID(1103, "illegal device id"),
    QXWZ_STATUS_ILLEGAL_DEVICE_TYPE(1104, "illegal device type"),
    QXWZ_STATUS_ILLEGAL_RTCM_LISTENER(1105, "illegal rtcm listener"),
    QXWZ_STATUS_ILLEGAL_GGA(1106, "illegal gga"),
    QXWZ_STATUS_RTCM_INITIAL_FAILURE(1107, "rtcm client not initialized"),
    QXWZ_STATUS_NETWORK_UNAVAILABLE(1108, "network unavailable"),
    /**
     * Codes 1109 to 1112 report the state of the NTRIP connection, from connected and disconnected
     * through unauthorized to RTCM received.
     */
    QXWZ_STATUS_NTRIP_CONNECTED(1109, "ntrip connected"),
    QXWZ_STATUS_NTRIP_DISCONNECTED(1110, "ntrip disconnected"),
    QXWZ_STATUS_NTRIP_UNAUTHORIZED(1111, "ntrip unauthorized"),
    QXWZ_STATUS_NTRIP_RTCM_SUCCESS(1112, "ntrip rtcm success"),
    QXWZ_STATUS_NTRIP_USER_MAX(1113, "no free ntrip user"),
    QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE(1114, "failed to acquire ntrip user");

    private final int code;
    private final String message;

    WzRtcmCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
