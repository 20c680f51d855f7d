/*
 * Native library setup runs on class initialization, before any decrypt21Code call.
 */
package com.meldara.code.dev;

public class ZHDEncrypt7 {
	static {
		ZHDCodeBase.initLibrary();
	}

	public static native String decrypt21Code(String key, String device);
}
