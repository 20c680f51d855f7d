/*
 * Holds one record of eleven values, nine strings and two longs, with a no-argument constructor,
 * an all-field constructor, a getter and setter per field, and a toString that lists them all. It
 * has no behaviour of its own: nothing is checked, derived or defaulted beyond Java's null and 0.
 */
package com.qx.wz.pop.rpc.dto;

public class Track {

    private String ak;
    private String did;
    private long tid;
    private long ct;
    private String st;
    private String sv;
    private String on;
    private String ov;
    private String model;
    private String au;
    private String extras;

    /**
     * Leaves the nine String fields null and tid and ct at 0 until setters run.
     */
    public Track() {
    }

    /**
     * Arguments are positional in field order; because nine of them are Strings, swapping two
     * still compiles and shows up only in the stored values.
     */
    public Track(String ak, String did, long tid, long ct, String st, String sv, String on, String ov, String model, String au, String extras) {
        this.ak = ak;
        this.did = did;
        this.tid = tid;
        this.ct = ct;
        this.st = st;
        this.sv = sv;
        this.on = on;
        this.ov = ov;
        this.model = model;
        this.au = au;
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

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getSv() {
        return sv;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }

    public String getOn() {
        return on;
    }

    public void setOn(String on) {
        this.on = on;
    }

    public String getOv() {
        return ov;
    }

    public void setOv(String ov) {
        this.ov = ov;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAu() {
        return au;
    }

    public void setAu(String au) {
        this.au = au;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and the longs are not, so new Track() prints
        // ak='null', did='null', tid=0, ct=0 and so on.
        return "Track{" +
                "ak='" + ak + '\'' +
                ", did='" + did + '\'' +
                ", tid=" + tid +
                ", ct=" + ct +
                ", st='" + st + '\'' +
                ", sv='" + sv + '\'' +
                ", on='" + on + '\'' +
                ", ov='" + ov + '\'' +
                ", model='" + model + '\'' +
                ", au='" + au + '\'' +
                ", extras='" + extras + '\'' +
                '}';
    }
}
