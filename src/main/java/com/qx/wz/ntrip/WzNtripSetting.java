/*
 * Holds the caster address, mountpoint, format, credentials and SDK identification values that
 * NtripAlgorithm reads on every connection attempt. Constructors without a host take host, port
 * and, when missing, mountpoint from WzSdkSwitcher defaults. sdkType, sdkVersion, ntripUserId and,
 * for several constructors, user and password stay unset until their setters are called.
 */
package com.qx.wz.ntrip;

import com.cyrenex.android.net.WzSdkSwitcher;

public class WzNtripSetting {
    private String host;
    private int port;
    private String mountpoint;
    private String format;
    private String user;
    private String password;
    private long ntripUserId;
    private String sdkType;
    private String sdkVersion;

    //调用提供的是否有ntrip信息
    private boolean mStartThirdSetting=false;
    /**
     * No user is set, so NtripAlgorithm sends no Authorization header until setUser is called.
     */
    public WzNtripSetting() {
        this.host = WzSdkSwitcher.getInstance().getDefault_host();
        this.port = WzSdkSwitcher.getInstance().getDefault_port();
        mStartThirdSetting=false;
        this.mountpoint = WzSdkSwitcher.getInstance().getDefault_mountpoint();
        this.format =  WzSdkSwitcher.getInstance().getDefault_format();

    }

    /**
     * An empty or null user also suppresses the Authorization header, whatever the password.
     */
    public WzNtripSetting(String host, int port, String mountpoint, String format,String user,String password) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        this.user = user;
        this.password = password;
        mStartThirdSetting = false;
    }


    @Deprecated
    public WzNtripSetting(String host, int port, String mountpoint, String format, String user, String password, boolean mStartThirdSetting) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        this.user = user;
        this.password = password;
        this.mStartThirdSetting=mStartThirdSetting;
    }

    /**
     * Host and port come from defaults; a null or empty mountpoint falls back to the default one,
     * but format is kept as given, even null.
     */
    public WzNtripSetting(String mountpoint,String format) {
        this.host = WzSdkSwitcher.getInstance().getDefault_host();
        this.port = WzSdkSwitcher.getInstance().getDefault_port();
        mStartThirdSetting=false;
        this.mountpoint = mountpoint;
        this.format = format;
        if (mountpoint==null || mountpoint.length()<1){
            this.mountpoint = WzSdkSwitcher.getInstance().getDefault_mountpoint();
        }
    }
    /**
     * Stores the values as given, with no defaults or checks; user and password stay null.
     */
    public WzNtripSetting(String host, int port,String mountpoint,String format) {
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.format = format;
        mStartThirdSetting=false;
    }

    /**
     * Sent as the Sdk-Type header; string concatenation writes a null value as the text null.
     */
    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }
    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getHost() {
        return host;
    }


    public int getPort() {
        return port;
    }


    public String getMountpoint() {
        return mountpoint;
    }


    public String getFormat() {
        return format;
    }


    public String getUser() {
        return user;
    }


    public String getPassword() {
        return password;
    }


    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public long getNtripUserId() {
        return ntripUserId;
    }


    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public boolean isStartThirdSetting() {
        return mStartThirdSetting;
    }

    public void setStartThirdSetting(boolean startThirdSetting) {
        mStartThirdSetting = startThirdSetting;
    }


}
