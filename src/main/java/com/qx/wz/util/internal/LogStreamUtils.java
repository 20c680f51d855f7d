/*
 * Opens append-mode log files under BDJL/location/ on external storage, with one file per day for
 * each stream suffix. Everything is gated by the static isLogSave flag, which is false by default,
 * so every create method returns null until a caller sets it. Callers must handle a null stream
 * and must close any non-null one.
 */
package com.qx.wz.util.internal;

import android.os.Environment;
import android.text.TextUtils;

import com.qx.wz.util.WzUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogStreamUtils {

    private static final String TAG = LogStreamUtils.class.getSimpleName();

    public static boolean isLogSave = false;

    public static OutputStream createLogStream(String logAppendName) {
        if (!isLogSave) return null;
        if (TextUtils.isEmpty(logAppendName))
            return null;
        OutputStream outputStream = null;
        try {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File logFolder = new File(sdCardDir.getAbsolutePath() + "/BDJL/location/");
            if (!logFolder.exists()) logFolder.mkdirs();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The file name is the yyyyMMdd date in the default time zone followed directly by the
            // suffix, with no separator. A new day starts a new file, while calls on the same day
            // reopen one file and append to it.
            String logFileName = sdf.format(new Date()) + "" + logAppendName;
            File logFile = new File(logFolder.getAbsolutePath() + "/" + logFileName);
            if (!logFile.exists()) logFile.createNewFile();
            outputStream = new FileOutputStream(logFile, true);
        } catch (Exception e) {
            // Failures yield null and are logged only when Ulog debug is on.
            Ulog.d(TAG, " Failed to create log file " + WzUtils.getExceptionMsg(e));
        }
        return outputStream;
    }

    public static OutputStream createObserveLogStream() {
        return createLogStream("observe");
    }

    public static OutputStream createObserveSizeLogStream() {
        return createLogStream("observe_size");
    }

    public static OutputStream createNtripLogStream() {
        return createLogStream("ntrip");
    }

    public static OutputStream createNtripSizeLogStream() {
        return createLogStream("ntrip_size");
    }

    public static OutputStream createNmeaLogStream() {
        return createLogStream("nmea");
    }

    public static OutputStream createNmeaAccuracyLogStream() {
        return createLogStream("NmeaAccuracy");
    }

    public static OutputStream createNtripHeartBeatLogStream() {
        return createLogStream("ntrip_heart_beat");
    }

    public static OutputStream createSdkLogStream() {
        return createLogStream("sdk_debug");
    }
}
