/*
 * Holds the integer codes used in Handler messages for communication events, plus the server host,
 * port and mount point of a default differential data source.
 */
package com.meldara.communication;

public class CommConstant  {
	
	/**
	 * Each ARG2 value starts with the digits of an ARG1 value, e.g. 30101 with 301 and 30201 with
	 * 302, so the group can be read from the number itself.
	 */
	public final static int HANDLER_WHAT_COMM = 300;
	public final static int HANDLER_ARG1_DIFF_MANAGER = 301;
	public final static int HANDLER_ARG2_NETWORK_STATUS = 30101;
	public final static int HANDLER_ARG2_CONNECT_SERVER_STATUS = 30102;
	public final static int HANDLER_ARG2_LOGIN_STATUS = 30103;
	public final static int HANDLER_ARG2_SET_ROVER_STATUS = 30104;
	public final static int HANDLER_ARG2_RECEIVED_DIFF_DATA = 30105;
	public final static int HANDLER_ARG1_DEVICE_MANAGER = 302;
	public final static int HANDLER_ARG2_BLUETOOTH_CONNECT_STATUS = 30201;
	public final static int HANDLER_ARG2_READ_FIRM_VERSION_STATUS = 30202;
	public final static int HANDLER_ARG2_READ_CONFIGURATION_STATUS = 30203;
	public final static int HANDLER_ARG2_OPEN_OEM_STATUS = 30204;
	public final static int HANDLER_ARG2_READ_OEM_STATUS = 30205;
	public final static int HANDLER_ARG2_READ_COMMAND_LIST_STATUS = 30206;
	public final static int HANDLER_ARG2_READ_DATA_LINK_STATUS = 30207;
	public final static int HANDLER_ARG2_GET_UPDATE_STATUS = 30208;
	public final static int HANDLER_ARG2_INIT_DEVICE_STATUS = 30209;
	public final static int HANDLER_ARG2_READ_REGIST_DATE_STATUS = 30210;
	public final static int HANDLER_ARG2_TEST_RESULT = 30211;
	public final static int HANDLER_ARG2_OEM_UPDATE_MSG = 30301;
	public final static int HANDLER_ARG2_COMPANY_MSG = 30302;
	public final static int HANDLER_ARG2_FIRMWARE_UPDATE_MSG = 30303;

	// 千寻的服务器地址
	public static final String QIANXUN_ADDRESS =  "rtk.ntrip.qxwz.com";
	
	// 千寻的服务器端口号
	public static final int QIANXUN_PORT = 8001;
	
	// 千寻的差分源
	public static final String QIANXUN_MOUNT_POINT =  "RTCM32_GGB";
	
	/**
	 * The private constructor keeps the class from being instantiated; it only carries static
	 * constants.
	 */
	private CommConstant() {
	}
}
