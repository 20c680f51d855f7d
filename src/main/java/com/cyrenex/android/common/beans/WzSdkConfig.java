/*
 * Holds the settings a location SDK starts with: app credentials, solution type, device category
 * and name, and flags for mock locations, track upload and SDK close. Fields are public and also
 * reachable through getters and setters. The constructor fills only the three credential fields;
 * subclasses and callers set the rest.
 */
package com.cyrenex.android.common.beans;

import java.util.Map;

/**
 * @description 定位SDK需要配置的一些参数。
 *
 */
public abstract class WzSdkConfig {

    /** 当前定位方式 */
    public WzLocationTech mLocationTech;
    /** App Key */
    public String mAppKey;
    /** App Secret */
    public String mAppSecret;
    /** 用户 */
    public String mAppUser;
    /** 是否开启 mock location */
    public boolean mEnableMockLocation;
    /** 设备类型 */
    public WzDeviceCategory mWzDeviceCategory = WzDeviceCategory.PHONE;
    /** 设备名称 */
    public String mDeviceName = "Unknown";
    /** 数据上传 */
    public boolean mLocationUpload = true;
    
    /** 扩展 */
  	public Map<String, String> mExtras;
  	/**
  	 * Boxed Boolean, so null means not set, unlike the primitive flags, which start false or true.
  	 */
  	public Boolean enableSdkClose;

    /**
     * mLocationTech has no setter and stays null until assigned directly; mock location starts
     * false, upload true, device PHONE and name "Unknown".
     */
    public WzSdkConfig(String appKey, String appSecret, String appUser){
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        this.mAppUser = appUser;
    }

    /** 获取解决方案
     * @return 当前解决方案 */
    public WzLocationTech getLocationTech() {
        return mLocationTech;
    }

    /** 获取APP Key */
    public String getAppKey() {
        return mAppKey;
    }

    /** 获取APP Secret */
    public String getAppSecret() {
        return mAppSecret;
    }

    /** 获取APP User */
    public String getAppUser() {
        return mAppUser;
    }

    /** @return 是否开启 mock location */
    public boolean isEnableMockLocation() {
        return mEnableMockLocation;
    }

    /** @param enableMockLocation 是否开启 mock location */
    public void setEnableMockLocation(boolean enableMockLocation) {
        this.mEnableMockLocation = enableMockLocation;
    }

    /** @return 设备类型 */
    public WzDeviceCategory getWzDeviceCategory() {
        return mWzDeviceCategory;
    }

    /** @param wzDeviceCategory 设备类型 */
    public void setWzDeviceCategory(WzDeviceCategory wzDeviceCategory) {
        this.mWzDeviceCategory = wzDeviceCategory;
    }

    /** @return 设备名称 */
    public String getDeviceName() {
        return mDeviceName;
    }

    /** @param deviceName 设备名称 */
    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    /** 是否上传轨迹 */
    public boolean isLocationUpload() {
        return mLocationUpload;
    }

    /**
     * @param uploadLocation 是否上传轨迹
     */
    public void setLocationUpload(boolean uploadLocation) {
        this.mLocationUpload = uploadLocation;
    }
    
    public Map<String, String> getExtras() {
		// Returned by reference, so changing the map changes this config.
		return mExtras;
	}

	public void setExtras(Map<String, String> extras) {
		this.mExtras = extras;
	}

	public Boolean getEnableSdkClose() {
		return enableSdkClose;
	}

	public void setEnableSdkClose(Boolean enableSdkClose) {
		this.enableSdkClose = enableSdkClose;
	}
    
}
