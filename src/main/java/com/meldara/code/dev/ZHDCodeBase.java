/*
 * Loads the five native libraries that the device and registration classes need, and uses a static
 * flag so that repeated calls load them only once.
 */
package com.meldara.code.dev;

public class ZHDCodeBase {
	private static boolean mIsLoadLibrary = false;
	//----------------------------------------------------------------------------------------------
	public static void initLibrary() {
		// Once the flag is set, later calls return without touching the loader.
		if(mIsLoadLibrary == false) {
			System.loadLibrary("zhdgpsdevice");
			System.loadLibrary("zhdregen");
			System.loadLibrary("zhdregen7");
			System.loadLibrary("zhdregproto");
			System.loadLibrary("zhddevice");
			mIsLoadLibrary = true;
		}
	}
	
}
