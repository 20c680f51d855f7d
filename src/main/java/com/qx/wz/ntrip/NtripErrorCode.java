/*
 * Its only constant, NtripRunError, supplies 3001 as the code of the reported WzException.
 */
package com.qx.wz.ntrip;

/**
 * Error codes NtripAlgorithm hands to onErrorChanged inside a WzException.
 */
public enum NtripErrorCode {
    NtripRunError(3001);

    private final int code;

    NtripErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
