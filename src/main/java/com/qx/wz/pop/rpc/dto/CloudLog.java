/*
 * Mutable bean with a no-argument constructor and a setter for every field, plus a full
 * constructor that fills them all at once. Every field starts at 0 or null until set.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * One cloud log entry of a track, stored as JSON and uploaded through ShadowService.
 */
public class CloudLog {
    private String ak;
    private String did;
    private long tid;
    private long ct;
    private String name;
    /**
     * A plain int with no range enforced here.
     */
    private int level;
    private String content;
    private String extras;

    public CloudLog() {
    }

    /**
     * Arguments follow field order; tid and ct are adjacent longs and the last three are Strings,
     * so a swapped pair still compiles.
     */
    public CloudLog(String ak, String did, long tid, long ct, String name, int level, String content, String extras) {
        this.ak = ak;
        this.did = did;
        this.tid = tid;
        this.ct = ct;
        this.name = name;
        this.level = level;
        this.content = content;
        this.extras = extras;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtras() {
        return extras;
    }

    /**
     * Like every setter here, stores the value unchecked, null included.
     */
    public void setExtras(String extras) {
        this.extras = extras;
    }
}
