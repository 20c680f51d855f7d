/*
 * Mutable bean of 24 fields, with a no-argument constructor, a full constructor in field order,
 * and an unchecked getter and setter for each field.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * One position of a track with its fix quality, stored as JSON and uploaded through ShadowService.
 */
public class Waypoint {
    private String ak;
    private String did;
    private long tid;
    /**
     * A long kept apart from ct; the full constructor takes time fourth and ct tenth.
     */
    private long time;
    /**
     * No field is range-checked; setLat(200.0) is stored as given.
     */
    private double lat;
    private double lon;
    private double alt;
    /**
     * speed and bearing are the only float fields, so a double must be cast, e.g. setSpeed((float)
     * 1.5).
     */
    private float speed;
    private float bearing;
    private long ct;
    /**
     * fixQuality through cn0gt40 are four ints in a row, in the constructor as well.
     */
    private int fixQuality;
    private int sats;
    private int beidou;
    private int cn0gt40;
    /**
     * A double, unlike the int counts around it.
     */
    private double hdop;
    private int dgpsAge;
    /**
     * qualityFlag and errorFlag are free Strings; no allowed values are defined here.
     */
    private String qualityFlag;
    private String errorFlag;
    /**
     * gnssCpu, insCpu and liveCount are three adjacent ints.
     */
    private int gnssCpu;
    private int insCpu;
    private int liveCount;
    private String remark;
    /**
     * A String, not a number, so any text is kept.
     */
    private String accuracyRange;
    private String extras;

    /**
     * Leaves every number at 0 and every String null until its setter runs.
     */
    public Waypoint() {
    }

    /**
     * Runs of one type sit side by side: lat, lon and alt; speed and bearing; four ints; then
     * three more ints. A swap inside any run still compiles.
     */
    public Waypoint(String ak, String did, long tid, long time, double lat, double lon, double alt, float speed, float bearing, long ct, int fixQuality, int sats, int beidou, int cn0gt40, double hdop, int dgpsAge, String qualityFlag, String errorFlag, int gnssCpu, int insCpu, int liveCount, String remark, String accuracyRange, String extras) {
        this.ak = ak;
        this.did = did;
        this.tid = tid;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.speed = speed;
        this.bearing = bearing;
        this.ct = ct;
        this.fixQuality = fixQuality;
        this.sats = sats;
        this.beidou = beidou;
        this.cn0gt40 = cn0gt40;
        this.hdop = hdop;
        this.dgpsAge = dgpsAge;
        this.qualityFlag = qualityFlag;
        this.errorFlag = errorFlag;
        this.gnssCpu = gnssCpu;
        this.insCpu = insCpu;
        this.liveCount = liveCount;
        this.remark = remark;
        this.accuracyRange = accuracyRange;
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

    public long getTime() {
        return time;
    }

    /**
     * Takes the same long type as setCt, so the two are easy to confuse.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public int getFixQuality() {
        return fixQuality;
    }

    /**
     * Any int is stored; nothing here maps it to a quality name.
     */
    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    public int getSats() {
        return sats;
    }

    public void setSats(int sats) {
        this.sats = sats;
    }

    public int getBeidou() {
        return beidou;
    }

    public void setBeidou(int beidou) {
        this.beidou = beidou;
    }

    public int getCn0gt40() {
        return cn0gt40;
    }

    public void setCn0gt40(int cn0gt40) {
        this.cn0gt40 = cn0gt40;
    }

    public double getHdop() {
        return hdop;
    }

    /**
     * Takes any double, negatives and NaN included.
     */
    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    /**
     * An int, so fractional values cannot be held.
     */
    public int getDgpsAge() {
        return dgpsAge;
    }

    public void setDgpsAge(int dgpsAge) {
        this.dgpsAge = dgpsAge;
    }

    public String getQualityFlag() {
        return qualityFlag;
    }

    public void setQualityFlag(String qualityFlag) {
        this.qualityFlag = qualityFlag;
    }

    public String getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(String errorFlag) {
        this.errorFlag = errorFlag;
    }

    public int getGnssCpu() {
        return gnssCpu;
    }

    public void setGnssCpu(int gnssCpu) {
        this.gnssCpu = gnssCpu;
    }

    public int getInsCpu() {
        return insCpu;
    }

    public void setInsCpu(int insCpu) {
        this.insCpu = insCpu;
    }

    public int getLiveCount() {
        return liveCount;
    }

    /**
     * Any int, negatives included, is kept unchanged.
     */
    public void setLiveCount(int liveCount) {
        this.liveCount = liveCount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAccuracyRange() {
        return accuracyRange;
    }

    public void setAccuracyRange(String accuracyRange) {
        this.accuracyRange = accuracyRange;
    }

    public String getExtras() {
        return extras;
    }

    /**
     * Stores extras as given; null is allowed, as for every String here.
     */
    public void setExtras(String extras) {
        this.extras = extras;
    }
}
