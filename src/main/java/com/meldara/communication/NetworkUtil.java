/*
 * Static network helpers. The two availability checks are identical and both delegate to WzUtils,
 * while getNetworkType asks Android's ConnectivityManager for the active network.
 */
package com.meldara.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qx.wz.util.WzUtils;

/**
 * Network state for the diff link: availability through WzUtils, and the active network type
 * (ConnectivityManager.TYPE_*, so 1 is Wi-Fi; -1 when there is none).
 */
class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        return WzUtils.isNetworkAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return WzUtils.isNetworkAvailable(context);
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and the absence of an active network both give -1, so -1 covers
        // both cases.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
