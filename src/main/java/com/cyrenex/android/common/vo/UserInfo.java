/*
 * Mutable bean with no logic; every field is null or zero until its setter runs, and nothing here
 * validates or masks the values.
 */
package com.cyrenex.android.common.vo;

/**
 * A cached NTRIP account as read from T_USER_INFO.
 */
public class UserInfo {
    /**
     * A long, so a record whose id was never set reads as 0.
     */
    private long id;
    private String userName;
    /**
     * Held as given; the getter returns it unchanged.
     */
    private String password;
    private String macAddress;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
