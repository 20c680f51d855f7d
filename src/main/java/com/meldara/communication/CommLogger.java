/*
 * Provides debug logging to logcat and text-file logging into a directory set by init. init must
 * run first: until it does, every file-writing method returns without doing anything. writeLog
 * adds timestamped lines to a named .txt file. logError creates a new file for each error, holding
 * version info, an optional message, Build fields and the stack trace chain. Both paths write
 * through appendToFile, which opens the file in append mode, and I/O failures are printed rather
 * than thrown. logDebug output is gated by debugEnabled.
 */
package com.meldara.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一些调试用途的工具方法，部分方法用于生成log文件，方便调查问题
 */
@SuppressWarnings("unused")
class CommLogger {

    public static String logTag = "ZHD Comm Lib"; // LOG标签
    /**
     * The pattern uses dashes between year, month, day, hour, minute and second, so the formatted
     * text can be used inside error file names as well as on log lines.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); // 时间格式化
    private Context context = null; // 上下文
    private File logDir = null; // 错误日志存放目录
    private String versionInfo = null; // 某些情况需要在错误日志内记录版本信息，这个值暂存一下
    private String deviceInfo = null; // 某些情况需要在错误日志内记录设备信息，这个值暂存一下
    /**
     * logDebug prints nothing while this is false, and it is private with no setter in this class.
     */
    private static boolean debugEnabled = false; // 是否输出LOG信息

    // 是否写入操作日志
    public static boolean writeEnabled = true;

    /**
     * The default target for writeOperatorLog, and the fallback for writeLog when the given name
     * is null or blank.
     */
    public static String operatorFileName = "zhd_comm_operator.txt";

    private static CommLogger instance = null; // 单例实例

    // 确保外部不能再new一个实例
    private CommLogger() {
    }

    // init dir
    public static void init(Context context, File logDir) {
        // init replaces any earlier instance. The instance is assigned before the version and
        // device info are gathered, so logError calls made inside those lookups already find a
        // context and logDir and can write a file.
        instance = new CommLogger();
        instance.context = context;
        instance.logDir = logDir;
        instance.versionInfo = getVersionInfo(instance.context);
        instance.deviceInfo = getDeviceInfo();
    }

    public static void logDebug(String msg) {
        logDebug(logTag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logException(Exception e) {
    }

    /**
     * The log directory given to init, with a trailing separator; null before init.
     */
    public static String getLogDir() {
        if (instance == null || instance.logDir == null)
            return null;
        return instance.logDir.getPath() + File.separator;
    }

    public static void writeOperatorLog(@NonNull String content) {
        writeLog(operatorFileName, content);
    }

    /**
     * 在指定目录文件名写入指定内容
     *
     * @param fileName
     * @param content
     */
    public static void writeLog(String fileName, @NonNull String content) {
        // The directory must already exist, because nothing here creates it. A missing directory
        // drops the entry silently, as does a call made before init.
        if (instance == null || instance.context == null || instance.logDir == null || !instance.logDir.exists())
            return;
        if (!writeEnabled) {
            return;
        }

        // 书写日志
        if (fileName == null || fileName.trim().length() < 1)
            fileName = operatorFileName;
        StringBuilder sb = new StringBuilder();
        sb.append(instance.timeFormat.format(new Date()));
        sb.append(" --- ");
        sb.append(content);
        // Each entry ends with CRLF, giving one line of the form "time --- content" per call.
        sb.append("\r\n");
        // .txt is added only when missing: "ops" becomes "ops.txt", "ops.txt" stays as it is, and
        // "ops.log" becomes "ops.log.txt".
        File file = new File(instance.logDir, fileName.endsWith(".txt") ? fileName : (fileName + ".txt"));
        // 将日志写入文件
        try {
            // Failures are only printed, so the caller never learns that the entry was lost.
            appendToFile(file, sb.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 捕获异常，并将异常信息存储在错误日志文件内，以调查异常原因
     *
     * @param e
     */
    public static void logError(Throwable e) {
        logError(e, "");
    }

    /**
     * 捕获异常，同时记录一个指定的message说明错误发现位置，以调查异常原因
     *
     * @param e
     * @param message
     */
    public static void logError(Throwable e, String message) {
        if (instance == null || instance.context == null || instance.logDir == null || !instance.logDir.exists())
            return;
        long timestamp = System.currentTimeMillis();
        String time = instance.timeFormat.format(new Date());
        // The second-resolution time is joined with the millisecond timestamp, so two errors
        // within the same second still get different files.
        String fileName = "zhd_comm_error-" + time + "-" + timestamp + ".txt";
        File file = new File(instance.logDir, fileName);
        writeErrorFile(e, message, file);
    }

    /**
     * 解析异常信息，生成错误日志文件
     *
     * @param e
     * @param message
     * @param file
     */
    private static void writeErrorFile(Throwable e, String message, File file) {
        if (instance == null || instance.context == null || file == null)
            return;
        // 解析异常信息
        String aboutErrContent = getStackTraceText(e);
        // 组装错误日志内容
        StringBuffer sb = new StringBuffer();
        // The content order is version lines, then the message line if one was given, then one
        // line per Build field, then the stack traces.
        sb.append(instance.versionInfo);// 程序相关信息
        // logError(e) passes an empty message, which leaves out the message line.
        if (!message.isEmpty()) {
            sb.append("message" + " = " + message + "\n");
        }
        sb.append(instance.deviceInfo);// 设备相关信息
        sb.append(aboutErrContent);// 错误相关信息
        // 将日志写入文件
        try {
            appendToFile(file, sb.toString());

        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 以追加形式写入文本文件
     */
    private static void appendToFile(File file, String content) throws IOException {
        // 如果文件不存在创建文件文件
        if (!file.exists()) {
            file.createNewFile();
        }
        // 以追加形式写文件
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            // Append mode keeps the earlier content. getBytes uses the platform default charset,
            // and the try-with-resources block closes the stream even when write throws.
            stream.write(content.getBytes());
        }
    }

    /**
     * 获取应用程序的版本信息
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    private static String getVersionInfo(Context context) {
        try {
            // versionCode is read through the deprecated field, which is why the method suppresses
            // deprecation warnings.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi == null) {
                return "versionName = unknown";
            }

            String verName = pi.versionName == null ? "null" : pi.versionName;

            // The result has the form "versionName = X\nversionCode = N\n", and a null versionName
            // is written as the text null.
            return "versionName = " + verName + "\n" + "versionCode = " + pi.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the error is logged and the method falls through
            // to the unknown text.
            logError(e, "LogUtil -> getVersionInfo");// 存入错误记录
        }
        return "versionName = unknown";
    }

    /**
     * 获取设备的相关信息
     *
     * @return
     */
    private static String getDeviceInfo() {
        StringBuffer buffer = new StringBuffer();
        try {
            // Reflection reads every static field declared on Build, and setAccessible also
            // exposes the non-public ones. An exception on any field ends the loop, and the lines
            // built so far are kept.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                buffer.append(name + " = " + value + "\n");
            }
        } catch (Exception e) {
            logError(e, "LogUtil -> getDeviceInfo");// 存入错误记录
        }
        return buffer.toString();
    }

    /**
     * 解析指定的异常信息
     *
     * @param tr
     * @return
     */
    private static String getStackTraceText(Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full trace of tr is written first; the loop then writes a separate trace for each
        // cause in its chain.
        tr.printStackTrace(pw);
        Throwable cause = tr.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into sw before its text is read.
        pw.close();
        return sw.toString();
    }

}
