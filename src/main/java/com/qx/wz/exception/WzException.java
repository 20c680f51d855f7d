/*
 * Keeps an int code beside the message; the second constructor also chains a cause, and because
 * the class is unchecked it needs no throws clause.
 */
package com.qx.wz.exception;

/**
 * Unchecked error of the cloud SDK, carrying a numeric code.
 */
public class WzException extends RuntimeException {

    private final int code;

    public WzException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public WzException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
