/*
 * Holds the general server settings: whether and how often to upload location and logs, minimum
 * distances for the quick and slow modes, and two GGA timing values. Each of the eleven fields has
 * a plain getter and setter. The ten-argument constructor sets every field except sendGGASendTime,
 * which stays 0 unless setSendGGASendTime is called. Instances come either from fastjson parsing
 * server JSON or from direct construction.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * 云控配置
 */
public class ServerConfig extends BaseServerConfig {
    private boolean needUploadLocation; // 是否需要上报坐标
    private long quickUploadLocationSecond; // 快采时间
    private long slowUploadLocationSecond; // 慢采时间
    private long uploadLocationSecond; // 上报坐标的间隔

    private boolean needUploadLog; // 是否需要上传
    private long uploadLogSecond; // log上传时间(单位秒)
    /**
     * Null unless set; because it is a LogLevel and not a string, it can hold only ERROR, WARN,
     * INFO or DEBUG.
     */
    private LogLevel uploadLogLevel;

    private float quickUploadMinDistance; // 快采最小距离
    private float slowUploadMinDistance; // 慢采最小距离

    private long userSetGGATime; // 由用户决定的GGA时间
    private long sendGGASendTime; // 发送GGA的间隔

    /**
     * Parameters are positional, and several share a type (five longs, two floats, two booleans),
     * so swapping two of them still compiles; userSetGGATime comes last.
     */
    public ServerConfig(boolean needUploadLocation, long quickUploadLocationSecond, long slowUploadLocationSecond, long uploadLocationSecond
            , boolean needUploadLog, long uploadLogSecond, LogLevel uploadLogLevel, float quickUploadMinDistance, float slowUploadMinDistance, long userSetGGATime) {
        this.needUploadLocation = needUploadLocation;
        this.quickUploadLocationSecond = quickUploadLocationSecond;
        this.slowUploadLocationSecond = slowUploadLocationSecond;
        this.uploadLocationSecond = uploadLocationSecond;
        this.needUploadLog = needUploadLog;
        this.uploadLogSecond = uploadLogSecond;
        this.uploadLogLevel = uploadLogLevel;
        this.quickUploadMinDistance = quickUploadMinDistance;
        this.slowUploadMinDistance = slowUploadMinDistance;
        this.userSetGGATime = userSetGGATime;
    }

    /**
     * Used when the config string is null or empty. Only userSetGGATime gets a value: 5 seconds;
     * every other field keeps its Java default.
     */
    public ServerConfig() {
        this.userSetGGATime = 5;
    }

    public boolean isNeedUploadLocation() {
        return needUploadLocation;
    }

    public void setNeedUploadLocation(boolean needUploadLocation) {
        this.needUploadLocation = needUploadLocation;
    }

    public long getQuickUploadLocationSecond() {
        return quickUploadLocationSecond;
    }

    public void setQuickUploadLocationSecond(long quickUploadLocationSecond) {
        this.quickUploadLocationSecond = quickUploadLocationSecond;
    }

    public long getSlowUploadLocationSecond() {
        return slowUploadLocationSecond;
    }

    public void setSlowUploadLocationSecond(long slowUploadLocationSecond) {
        this.slowUploadLocationSecond = slowUploadLocationSecond;
    }

    public long getUploadLocationSecond() {
        return uploadLocationSecond;
    }

    public void setUploadLocationSecond(long uploadLocationSecond) {
        this.uploadLocationSecond = uploadLocationSecond;
    }

    public boolean isNeedUploadLog() {
        return needUploadLog;
    }

    public void setNeedUploadLog(boolean needUploadLog) {
        this.needUploadLog = needUploadLog;
    }

    public long getUploadLogSecond() {
        return uploadLogSecond;
    }

    public void setUploadLogSecond(long uploadLogSecond) {
        this.uploadLogSecond = uploadLogSecond;
    }

    public LogLevel getUploadLogLevel() {
        return uploadLogLevel;
    }

    public void setUploadLogLevel(LogLevel uploadLogLevel) {
        this.uploadLogLevel = uploadLogLevel;
    }

    public float getQuickUploadMinDistance() {
        return quickUploadMinDistance;
    }

    public void setQuickUploadMinDistance(float quickUploadMinDistance) {
        this.quickUploadMinDistance = quickUploadMinDistance;
    }

    public float getSlowUploadMinDistance() {
        return slowUploadMinDistance;
    }

    public void setSlowUploadMinDistance(float slowUploadMinDistance) {
        this.slowUploadMinDistance = slowUploadMinDistance;
    }

    public long getUserSetGGATime() {
        return userSetGGATime;
    }

    public void setUserSetGGATime(long userSetGGATime) {
        this.userSetGGATime = userSetGGATime;
    }

    public long getSendGGASendTime() {
        return sendGGASendTime;
    }

    public void setSendGGASendTime(long sendGGASendTime) {
        this.sendGGASendTime = sendGGASendTime;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order; for new ServerConfig() it shows
        // needUploadLocation=false, uploadLogLevel=null, userSetGGATime=5 and sendGGASendTime=0.
        return "ServerConfig{" +
                "needUploadLocation=" + needUploadLocation +
                ", quickUploadLocationSecond=" + quickUploadLocationSecond +
                ", slowUploadLocationSecond=" + slowUploadLocationSecond +
                ", uploadLocationSecond=" + uploadLocationSecond +
                ", needUploadLog=" + needUploadLog +
                ", uploadLogSecond=" + uploadLogSecond +
                ", uploadLogLevel=" + uploadLogLevel +
                ", quickUploadMinDistance=" + quickUploadMinDistance +
                ", slowUploadMinDistance=" + slowUploadMinDistance +
                ", userSetGGATime=" + userSetGGATime +
                ", sendGGASendTime=" + sendGGASendTime +
                '}';
    }

    /**
     * Declared from ERROR to DEBUG, so ordinal() runs from 0 to 3 in that order and compareTo
     * treats ERROR as the smallest.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG
    }
}
