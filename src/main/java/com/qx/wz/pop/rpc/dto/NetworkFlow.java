/*
 * Mutable bean like CloudLog, with a no-argument constructor, setters and a full constructor; size
 * is a long, so totals past the int range still fit.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * Total bytes of one flow type of a track, uploaded through ShadowService.
 */
public class NetworkFlow {
    private String ak;
    private String did;
    private long tid;
    private long ct;
    /**
     * A plain String, so nothing here limits it to NetworkFlowType names.
     */
    private String type;
    private long size;
    private String extras;

    public NetworkFlow() {
    }

    /**
     * Arguments follow field order; tid and ct are adjacent longs, so swapping them still
     * compiles.
     */
    public NetworkFlow(String ak, String did, long tid, long ct, String type, long size, String extras) {
        this.ak = ak;
        this.did = did;
        this.tid = tid;
        this.ct = ct;
        this.type = type;
        this.size = size;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    /**
     * Stores any long, negatives included, without a check.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
