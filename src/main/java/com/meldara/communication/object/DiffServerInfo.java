/*
 * Read-only description of a differential server whose type is fixed by the constructor used: the
 * credentials form gives CORS, the user-group and work-group forms give ZHD, and the no-argument
 * form gives QIANXUN with a built-in address, port and mount point and empty credentials. Fields
 * that a constructor does not set keep their initializers, so a CORS instance reports an empty
 * userGroup, workGroup 0 and RTCM_3X.
 */
package com.meldara.communication.object;

public class DiffServerInfo {
    /**
     * Every constructor overwrites this initializer, so it never survives construction.
     */
    private EnumDiffServerType serverType = EnumDiffServerType.ZHD; //差分服务设备类型
    private String address = ""; //服务器地址
    private int port = 0; //服务器端口
    private String userName = ""; //Cors用户名
    private String password = ""; //Cors用户密码
    private String mountPoint = ""; //Cors挂载点
    private String userGroup = ""; //用户组
    private int workGroup = 0; //工作组
    private EnumRtcmFormat rtcmFormat = EnumRtcmFormat.RTCM_3X; //Rtcm格式

    /**
     * Arguments are stored as given; a null argument replaces the empty-string default.
     */
    public DiffServerInfo(String address, int port, String userName, String password, String mountPoint) {
        this.serverType = EnumDiffServerType.CORS;
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.mountPoint = mountPoint;
    }

    public DiffServerInfo(String address, int port, String userGroup, int workGroup) {
        this.serverType = EnumDiffServerType.ZHD;
        this.address = address;
        this.port = port;
        this.userGroup = userGroup;
        this.workGroup = workGroup;
    }

    /**
     * Same as the four-argument ZHD form, but it overrides the RTCM_3X default.
     */
    public DiffServerInfo(String address, int port, String userGroup, int workGroup, EnumRtcmFormat rtcmFormat) {
        this.serverType = EnumDiffServerType.ZHD;
        this.address = address;
        this.port = port;
        this.userGroup = userGroup;
        this.workGroup = workGroup;
        this.rtcmFormat = rtcmFormat;
    }

    public DiffServerInfo() {
        this.serverType = EnumDiffServerType.QIANXUN;
        this.address = "rtk.ntrip.qxwz.com";
        this.port = 8001;
        this.mountPoint = "RTCM32_GGB";
    }

    public EnumDiffServerType getServerType() { return this.serverType; }
    public String getAddress() { return this.address; }
    public int getPort() { return this.port; }
    public String getUserName() { return this.userName; }
    public String getPassword() { return this.password; }
    public String getMountPoint() { return this.mountPoint; }
    public String getUserGroup() { return this.userGroup; }
    public int getWorkGroup() { return this.workGroup; }
    public EnumRtcmFormat getRtcmFormat() { return this.rtcmFormat; }
}
