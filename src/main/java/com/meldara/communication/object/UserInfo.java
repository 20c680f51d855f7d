/*
 * Immutable username and password pair fixed by the constructor, which accepts null for either
 * because nothing checks them.
 */
package com.meldara.communication.object;

public class UserInfo {
    private String username;
    private String password;

    public UserInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
