/*
 * Binds each constant to a number from 4001 to 4020, in declaration order, and to a readable
 * message; getCloudLog turns a stored number back into its constant. Renumbering a constant
 * therefore changes what an already stored number decodes to.
 */
package com.qx.wz.dataservice.common;

/**
 * Phases of the NTRIP client and the RTCM client, recorded as cloud logs. Each code is distinct.
 */
public enum CloudLogCode {
    NTRIP_THREAD_START(4001, "NTRIP thread started"),
    NTRIP_THREAD_FINISH(4002, "NTRIP thread finished"),
    NTRIP_START(4003, "NTRIP started"),
    NTRIP_STOP(4004, "NTRIP stopped"),
    NTRIP_ALREADY_CONNECT(4005, "NTRIP connected"),
    NTRIP_ICY_200_OK(4006, "NTRIP ICY 200 OK"),
    NTRIP_SOURCETABLE_200_OK(4007, "NTRIP source table 200 OK"),
    NTRIP_UNAUTHORIZED(4008, "NTRIP unauthorized"),
    NTRIP_UNKNOWN_ERROR(4009, "NTRIP unknown answer"),
    NTRIP_FINILLY_CLOSE(4010, "NTRIP connection closed"),
    NTRIP_IO_ERROR(4011, "NTRIP IO error"),
    NTRIP_RUNTIME_ERROR(4012, "NTRIP runtime error"),
    NTRIP_WIRTE_IO_ERROR(4013, "NTRIP write IO error"),
    NTRIP_TIMEOUT(4014, "NTRIP timeout"),
    NTRIP_TIMEOUT_ALREADY_CLOSE(4015, "NTRIP timeout, already closed"),
    NTRIP_TIMEOUT_MANYTIMES(4016, "NTRIP timeout many times"),
    RTCM_SENDGGA(4017, "RTCM GGA sent"),
    RTCM_MAX_USER(4018, "RTCM no free NTRIP user"),
    RTCM_REQUESTMANYTIME(4019, "RTCM account requested too many times"),
    SAVE_TRACK_FAILURE(4020, "Save track failure");

    /**
     * The number that getCloudLog matches against; no two constants share one.
     */
    private final int code;
    private final String msg;

    CloudLogCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Fixed text per constant, e.g. NTRIP_TIMEOUT gives "NTRIP timeout".
     */
    public String getMsg() {
        return msg;
    }

    /**
     * The constant with this code, or null when no constant has it.
     */
    public static CloudLogCode getCloudLog(int code) {
        for (CloudLogCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return null;
    }
}
