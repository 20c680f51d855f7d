/*
 * Mutable holder pairing a UserInfo with a user count and a time interval; until set, they are
 * null, 0 and 0.
 */
package com.meldara.communication.object;

public class TrackManagerInfo {
    private UserInfo userInfo;
    private int userCount;
    private int timeInterval;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Keeps the caller's reference; UserInfo has no setters, so the stored object cannot change
     * afterwards.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }
}
