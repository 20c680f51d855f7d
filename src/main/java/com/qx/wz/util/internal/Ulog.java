/*
 * Wraps android.util.Log so that each call prints only while the static isDebug flag is true. The
 * flag is false by default, so all output stays silent until a caller sets it, and it is read
 * again on every call.
 */
package com.qx.wz.util.internal;

import android.util.Log;

public class Ulog {

    public static boolean isDebug = false;

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        if (isDebug) Log.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isDebug) Log.w(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }
}
