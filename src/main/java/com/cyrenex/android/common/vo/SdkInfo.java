/*
 * Bean with no logic; both values are strings, null until their setters run.
 */
package com.cyrenex.android.common.vo;

/**
 * An SDK's name and status as read from T_SDK_INFO.
 */
public class SdkInfo {
    private String sdkName;
    private String sdkStatus;

    public String getSdkName() {
        return sdkName;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public String getSdkStatus() {
        return sdkStatus;
    }

    public void setSdkStatus(String sdkStatus) {
        this.sdkStatus = sdkStatus;
    }
}
