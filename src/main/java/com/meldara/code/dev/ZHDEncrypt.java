/*
 * Native library setup runs on class initialization, before any compute call.
 */
package com.meldara.code.dev;

public class ZHDEncrypt {
	static {
		ZHDCodeBase.initLibrary();
	}

	public static native String compute(String key);
}
