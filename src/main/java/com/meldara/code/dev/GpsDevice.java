/*
 * ZHDCodeBase.initLibrary runs when the class initializes, ahead of any readGnssmodule call.
 */
package com.meldara.code.dev;

public class GpsDevice {
	static {
		ZHDCodeBase.initLibrary();
	}

	public static native int readGnssmodule();
}
