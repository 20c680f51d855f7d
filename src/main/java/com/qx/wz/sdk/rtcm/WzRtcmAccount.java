/*
 * Mutable bean with plain getters and setters: unlike NtripUser, its fields can change after
 * creation. An unset id reads as 0, and an unset name or password reads as null.
 */
package com.qx.wz.sdk.rtcm;

/**
 * The NTRIP account the client acquired, as returned by getRtcmAccount.
 */
public class WzRtcmAccount {
    /**
     * The field names start with a capital letter, so the setters can assign them without using
     * this.
     */
    private long WzNtripUserId;
    private String WzNtripUserName;
    private String WzNtripPassword;

    public long getWzNtripUserId() {
        return WzNtripUserId;
    }

    public void setWzNtripUserId(long wzNtripUserId) {
        WzNtripUserId = wzNtripUserId;
    }

    public String getWzNtripUserName() {
        return WzNtripUserName;
    }

    public void setWzNtripUserName(String wzNtripUserName) {
        WzNtripUserName = wzNtripUserName;
    }

    public String getWzNtripPassword() {
        return WzNtripPassword;
    }

    public void setWzNtripPassword(String wzNtripPassword) {
        WzNtripPassword = wzNtripPassword;
    }
}
