/*
 * Gives MISSING_PARAM the code 3001 and INVALID_PARAM the code 3002, read back through getCode.
 */
package com.qx.wz.exception;

/**
 * Codes of the argument checks in CommonUtils.
 */
public enum ExceptionCode {
    MISSING_PARAM(3001),
    INVALID_PARAM(3002);

    private final int code;

    ExceptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
