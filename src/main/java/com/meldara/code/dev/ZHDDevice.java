/*
 * Native device queries; its static block loads the shared libraries before any native method here
 * can run.
 */
package com.meldara.code.dev;

import android.content.Context;

public class ZHDDevice 
{
    static {
        ZHDCodeBase.initLibrary();
	}
	public static native int checkZhdDevice();
	public native static int getCurDate();
	public static native String getMacAddr(Context context);
	public static native String getDevImei(Context context);
}
