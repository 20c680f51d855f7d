package com.qx.wz.dataservice.common;

/**
 * Phases of the NTRIP client and the RTCM client, recorded as cloud logs. Each code is distinct.
 */
public enum CloudLogCode {
    NTRIP_THREAD_START(1001, "NTRIP thread started"),
    NTRIP_THREAD_FINISH(1002, "NTRIP thread finished"),
    NTRIP_START(1003, "NTRIP started"),
    NTRIP_STOP(1004, "NTRIP stopped"),
    NTRIP_ALREADY_CONNECT(1005, "NTRIP connected"),
    NTRIP_ICY_200_OK(1006, "NTRIP ICY 200 OK"),
    NTRIP_SOURCETABLE_200_OK(1007, "NTRIP source table 200 OK"),
    NTRIP_UNAUTHORIZED(1008, "NTRIP unauthorized"),
    NTRIP_UNKNOWN_ERROR(1009, "NTRIP unknown answer"),
    NTRIP_FINILLY_CLOSE(1010, "NTRIP connection closed"),
    NTRIP_IO_ERROR(1011, "NTRIP IO error"),
    NTRIP_RUNTIME_ERROR(1012, "NTRIP runtime error"),
    NTRIP_WIRTE_IO_ERROR(1013, "NTRIP write IO error"),
    NTRIP_TIMEOUT(1014, "NTRIP timeout"),
    NTRIP_TIMEOUT_ALREADY_CLOSE(1015, "NTRIP timeout, already closed"),
    NTRIP_TIMEOUT_MANYTIMES(1016, "NTRIP timeout many times"),
    RTCM_SENDGGA(1017, "RTCM GGA sent"),
    RTCM_MAX_USER(1018, "RTCM no free NTRIP user"),
    RTCM_REQUESTMANYTIME(1019, "RTCM account requested too many times"),
    SAVE_TRACK_FAILURE(1020, "Save track failure");

    private final int code;
    private final String msg;

    CloudLogCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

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
