/*
 * Reads the running app's own package record through PackageManager: a manifest meta-data value,
 * the version code, the version name and the package name. A null context yields 0 or "". Lookup
 * failures are handled two ways: getAppKey and getAppPackageName log the failure and return "",
 * while the version getters throw an Error that stops the caller.
 */
package com.qx.wz.util.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app info utils
 */
public class AppInfoUtils {

    /**
     * Read the AppKey in the meta information
     */
    public static String getAppKey(Context context) {
        // Same lookup as WzUtils.getAppKey: the value under the fixed meta-data key as a string,
        // or "" when the context, the bundle or the key is missing.
        if (null == context) return "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_CONFIGURATIONS);
            if (null == appInfo || null == appInfo.applicationInfo || null == appInfo.applicationInfo.metaData)
                return "";
            Object appkey = appInfo.applicationInfo.metaData.get("com.cyrenex.api.appKey");
            return appkey == null ? "" : appkey.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getVersionCode(Context context) {
        if (null == context) return 0;
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (null != packageInfo) versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException becomes an unchecked Error that carries its message, so
            // callers get no 0 fallback in this case.
            throw new Error("Get versionCode error : " + e.getMessage());
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (null == context) return "";
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (null != packageInfo) versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new Error("Get versionName error : " + e.getMessage());
        }
        return versionName;
    }

    /**
     * Reads packageName from the returned record rather than from the context.
     */
    public static String getAppPackageName(Context mContext) {
        if (null == mContext) return "";
        String appPackageName = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            if (null != info) appPackageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;
    }
}
