/*
 * Server kinds coded by ordinal, CORS 0 to QIANXUN 2; forValue(3) or above falls back to CORS.
 */
package com.meldara.communication.object;

public enum EnumDiffServerType {
    CORS, //Cors服务器
    ZHD, //按用户组和工作组登录的差分服务器
    QIANXUN; //千寻

    public int getValue() {
        return this.ordinal();
    }

    public static EnumDiffServerType forValue(int valueParam) {
        if (values().length > valueParam) {
            return values()[valueParam];
        }
        return CORS;
    }
}
