/*
 * One constant, FAIL_TO_GET_SERVER_CONFIG_ERROR, carrying the fixed code 2001, read through
 * getCode.
 */
package com.qx.wz.pop.common;

/**
 * Error codes raised on the client side of the POP API.
 */
public enum ServerErrorCode {
    FAIL_TO_GET_SERVER_CONFIG_ERROR(2001);

    private final int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
