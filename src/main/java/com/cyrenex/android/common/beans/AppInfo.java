/*
 * Plain mutable bean with no logic; each field has a getter and setter pair that a JSON mapper can
 * use by name.
 */
package com.cyrenex.android.common.beans;

/**
 * The app's identity sent as JSON with an uploaded track.
 */
public class AppInfo {
    /**
     * An int, so it reads 0 until set; the String fields read null until set.
     */
    private int appVersionCode;
    private String appVersionName;
    private String appPackageName;
    /**
     * Together with imei, left null unless a caller sets it; nothing here fills or checks either
     * value.
     */
    private String phoneNumber;
    private String imei;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
