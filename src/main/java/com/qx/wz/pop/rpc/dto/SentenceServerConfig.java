/*
 * Holds one named group of sampling and upload settings read from server JSON. Every property has
 * a plain getter and setter with no validation, and the primitive fields default to 0, 0.0f or
 * false when never set.
 */
package com.qx.wz.pop.rpc.dto;

import java.util.Map;

public class SentenceServerConfig extends BaseServerConfig {
    private String name; // 设置分类名字
    private int level; // 设置分类等级
    /**
     * A float, so a value such as 0.1 is held only approximately; compare it with a tolerance
     * rather than with ==.
     */
    private float sampleFrequency; // 设置采样比例
    private float uploadFrequency;// 设置上传比例
    private boolean needUpload;// 设置是否需要上传
    private boolean needInsert; // 设置是否需要插入
    private int networkCondition; // 设置网络条件
    /**
     * Values are typed Object, so callers must cast whatever type the JSON parser produced.
     */
    private Map<String, Object> extra; // 额外信息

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

    public float getSampleFrequency() {
        return sampleFrequency;
    }

    public void setSampleFrequency(float sampleFrequency) {
        this.sampleFrequency = sampleFrequency;
    }

    public float getUploadFrequency() {
        return uploadFrequency;
    }

    public void setUploadFrequency(float uploadFrequency) {
        this.uploadFrequency = uploadFrequency;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    /**
     * Writes the same field as setNeedUpload, so either setter changes what isNeedUpload returns.
     */
    public void setIsUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    public int getNetworkCondition() {
        return networkCondition;
    }

    public void setNetworkCondition(int networkCondition) {
        this.networkCondition = networkCondition;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public boolean isNeedInsert() {
        return needInsert;
    }

    public void setNeedInsert(boolean needInsert) {
        this.needInsert = needInsert;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    @Override
    public String toString() {
        // Strings are quoted and numbers are not; a new instance prints name='null', level=0,
        // sampleFrequency=0.0 and extra=null.
        return "SentenceServerConfig{" +
                "name='" + name + '\'' +
                ", level=" + level +
                ", sampleFrequency=" + sampleFrequency +
                ", uploadFrequency=" + uploadFrequency +
                ", needUpload=" + needUpload +
                ", needInsert=" + needInsert +
                ", networkCondition=" + networkCondition +
                ", extra=" + extra +
                '}';
    }
}
