/*
 * Holds the status code and message of a POP API answer; subclasses add a payload, and
 * ApiResultUtil.checkApiResult turns a nonzero code into an exception.
 */
package com.qx.wz.pop.rpc.result;

/**
 * Answer of a POP API call: code 0 means success.
 */
public class Result {
    /**
     * An answer whose code is never set keeps the int default 0, so it passes checkApiResult as a
     * success.
     */
    private int code;
    private String message;

    public Result() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
