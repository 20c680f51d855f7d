package com.meldara.communication.object;

/**
 * Result of a communication call. OK is success, and OTHER_ERROR covers failures that have no
 * constant of their own.
 */
public enum EnumCommResult {
    //成功
    OK,
    //主动取消操作
    CANCEL_OPERATOR,
    //设备未连接
    DEVICE_NO_CONNECT,
    //设备正在重连
    DEVICE_RECONNECTING,
    //设备不支持
    DEVICE_NOT_SUPPORT,
    //设备权限过期
    DEVICE_OVERDUE,
    //设备无定位
    DEVICE_NO_POSITION,
    //参数越界
    PARAM_OUT_RANGE,
    //参数错误
    PARAM_WRONG,
    //设备未应答
    DEVICE_NOT_ANSWER,
    //注册码长度错误
    REGIST_CODE_LENGTH_ERROR,
    //注册码校验错误
    REGIST_CODE_NOT_MATCH_ERROR,
    //注册码错误
    REGIST_CODE_ERROR,
    //网络不可用
    NETWORK_NOT_AVAILABLE,
    //连接Cors差分服务器失败
    CONNECT_SERVER_FAILED,
    //登录Cors差分服务器失败
    LOGIN_SERVER_FAILED,
    //设置流动站失败
    SET_ROVER_FAILED,
    //正在采集静态数据
    COLLECTING_STATIC_DATA,
    //设备不是静态模式
    DEVICE_NOT_STATIC_MODE,

    //相同文件
    FILE_HAS_SAME_NAME,
    //存储空间不足
    INSUFFICIENT_STORAGE_SPACE,
    //U盘模式
    USB_MODEL,

    //其它
    OTHER_ERROR,
}
