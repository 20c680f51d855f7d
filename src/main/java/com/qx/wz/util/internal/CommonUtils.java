/*
 * Unrelated static helpers: MD5 hex hashing, bounded random numbers, switching Wi-Fi and mobile
 * data on, a process-wide track id, and GPS and network location queries through LocationManager.
 * Only the track id keeps state, in a static field set on first use. Failures in the network
 * switch are reported through Ulog, so they stay silent unless its debug flag is on.
 */
package com.qx.wz.util.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.qx.wz.util.WzUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CommonUtils {

    private static String TAG = CommonUtils.class.getSimpleName();

    /**
     * Hashes the default-charset bytes of str and returns 32 lowercase hex digits.
     * Integer.toHexString sign-extends negative bytes, so only the last two characters are kept.
     * For example, byte -1 gives "ffffffff" and becomes "ff", while byte 5 gives "5" and is padded
     * to "05". A null str throws.
     */
    public static String md5(String str) {
        MessageDigest algorithm = null;
        byte[] digest = str.getBytes();
        try {
            algorithm = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new Error("No MD5 support in this VM.");
        }
        digest = algorithm.digest(digest);
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            String byteStr = Integer.toHexString(digest[i]);
            if (byteStr.length() == 1) {
                hexString.append('0');
                hexString.append(byteStr.charAt(byteStr.length() - 1));
            } else hexString.append(byteStr.substring(byteStr.length() - 2));
        }
        return hexString.toString();
    }

    /**
     * [ start, end ]
     */
    public static int showRandomInteger(int s, int e, Random random) {
        if (s > e) throw new IllegalArgumentException("Start cannot exceed End.");
        // The width is computed in long, so extreme bounds cannot overflow. For s=1 and e=6, the
        // range is 6, and 6*nextDouble() lies in [0,6). It truncates to 0..5, and adding 1 gives
        // 1..6 inclusive.
        long range = (long) e - (long) s + 1;
        long ans = (long) (range * random.nextDouble()) + s;
        return (int) ans;
    }

    /**
     * [ start, end )
     */
    public static double showRandomNumber(double s, double e, Random random) {
        if (s > e) throw new IllegalArgumentException("Start cannot exceed End.");
        // The result lies in [s, e). When s equals e, the result is always s.
        return (e - s) * random.nextDouble() + s;
    }

    public static void setNetworkEnable(Context context) {
        WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // Turns Wi-Fi on only when it is off, then calls the hidden setMobileDataEnabled(true)
            // by reflection. If that method is absent or the call is refused, the failure is
            // logged and Wi-Fi stays as already set.
            if (mWifi != null && !mWifi.isWifiEnabled()) mWifi.setWifiEnabled(true);
            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            final Method setMobileDataEnabledMethod = ConnectivityManager.class
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(conman, true);
        } catch (NoSuchMethodException e) {
            Ulog.w(TAG, WzUtils.getExceptionMsg(e));
        } catch (InvocationTargetException e) {
            Ulog.w(TAG, WzUtils.getExceptionMsg(e));
        } catch (IllegalAccessException e) {
            Ulog.w(TAG, WzUtils.getExceptionMsg(e));
        } catch (Exception e) {
            Ulog.e(TAG, WzUtils.getExceptionMsg(e));
        }
    }

    /**
     * Zero means no id has been made yet. Once set, the same id is returned for the life of the
     * process.
     */
    private static long TRACKID;

    public static long generateTrackId() {
        if (TRACKID <= 0) {
            long currentTimeMillis = System.currentTimeMillis();
            Random random = new Random();
            // Joins a random 0–99, the current milliseconds and another random 0–99 as decimal
            // text, then parses the result. For example, 42, 1000 and 7 give 4210007. With a
            // 13-digit time the result has at most 17 digits, which fits in a long.
            TRACKID = Long.parseLong("" + random.nextInt(100) + currentTimeMillis + random.nextInt(100));
        }
        return TRACKID;
    }

    /**
     * Open the Gps
     *
     * @param context
     */
    public static final void openGPS(Context context) {
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings", "com.android.settings.widget" +
                ".SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            // Only a cancelled PendingIntent is caught here; any other exception propagates to the
            // caller.
            PendingIntent.getBroadcast(context, 0, gpsIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine if the Gps is working
     */
    public static final boolean isGpsEnabled(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Determine if  the Assisted Gps is working
     */
    public static final boolean isAGPSEnabled(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * To obtain the last known location of Assisted Gps
     */
    public static final Location getAGPSLastLocation(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        Location location = null;
        // Returns null when the network provider is disabled or has no last fix.
        if (isAGPSEnabled(context) && null != locationManager)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location;
    }

    /**
     * To obtain the last known location of Gps
     */
    public static final Location getGPSLastLocation(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        Location location = null;
        if (isGpsEnabled(context) && null != locationManager)
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location;
    }
}
