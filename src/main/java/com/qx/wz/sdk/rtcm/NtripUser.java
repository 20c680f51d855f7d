/*
 * Immutable account value: the constructor sets id, name and password once, and afterwards they
 * can only be read.
 */
package com.qx.wz.sdk.rtcm;

/**
 * An NTRIP account handed out by the account service.
 */
public class NtripUser {
    private final long id;
    private final String name;
    private final String password;

    public NtripUser(long id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
