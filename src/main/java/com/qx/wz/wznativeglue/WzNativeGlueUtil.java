package com.qx.wz.wznativeglue;

import android.util.Log;

import java.util.Map;

public class WzNativeGlueUtil {
	/**
	 * Build a signature string based on input params.
	 * 
	 * @param api api name String
	 * @param params pairs of parameter
	 * @param version version string
	 * @param appKey app key string
	 * @param appSign secret string
	 * @return signature string
	 * @throws IllegalArgumentException when some params are wrong
	 */
	public static String buildSignature(String api, Map<String, String> params, 
			String version, String appKey, String appSign) {
		// appKey is only checked for being non-blank. It is not passed into the signature.
		if (isEmpty(appKey) || isEmpty(appSign)) throw new IllegalArgumentException("Invalid appKey or appSecret");
		return buildSignatureBody(api, params, version, appSign);
	}
	

	private static String buildSignatureBody(String api, Map<String, String> paramMap, 
			String version, String appSign) {
		String nativeParamsStr = "";
		String binaryParamsStr = "";

		if (null != paramMap) {
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				// The "extra" value goes to native code as bytes in the default charset. All other
				// entries are joined in map iteration order with a trailing "&", e.g. {a=1, b=2}
				// gives "a=1&b=2&". A null map sends "" and an empty byte array.
				if ("extra".equals(entry.getKey())) {
					binaryParamsStr = entry.getValue();
				} else {
					nativeParamsStr += entry.getKey() + "=" + entry.getValue() + "&";
				}
			}
		}

		return nativeUnknow0(appSign, api, nativeParamsStr, binaryParamsStr.getBytes(), version);
	}
	

	private static boolean isEmpty(String str) {
		return null == str || "".equals(str.trim());
	}
	
	static { 
	    // A load failure is only logged. Any later call to nativeUnknow0 then throws
	    // UnsatisfiedLinkError.
	    try {
	    	System.loadLibrary("qxsignature");
	    } catch (Throwable t) {
	    	Log.e("QXLOG", "load signature failed");
	    }
	}
	

	/**
	 * Native impl of signature calculation. Should only be called
	 * by {@link #buildSignature(String, Map, String, String, String) buildSignature}
	 * 
	 * @param appSign secret string
	 * @param api api name string
	 * @param paramStr native parameter string
	 * @param extraData binary parameter data, in byte array
	 * @param version api version string
	 * @return sign string
	 */
	static native String nativeUnknow0(String appSign, String api, String paramStr, 
			byte[] extraData, String version);

}
