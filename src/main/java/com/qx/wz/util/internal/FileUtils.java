/*
 * Path-based file helpers for existence checks, truncation, deletion, writing and reading text.
 * Writes go through createFileStream, which creates the file if needed and opens it in append
 * mode. As a result, both saveFile overloads add to existing content rather than replacing it, and
 * clearFile is the way to empty a file first. Errors are logged with android.util.Log and returned
 * as false or null.
 */
package com.qx.wz.util.internal;

import android.text.TextUtils;
import android.util.Log;

import com.qx.wz.util.WzUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {

    private static String TAG = FileUtils.class.getSimpleName();

    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists();
    }

    public static void clearFile(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            // A FileWriter opened without append truncates the file, so writing "" and closing
            // leaves it empty. Directories and missing files are left alone.
            if (file.isFile() && file.exists()) {
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write("");
                fileWriter.close();
            }
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }
    }

    /**
     * Returns true whenever no exception occurs, whether or not anything was deleted, including
     * for a missing path or a directory.
     */
    public static boolean deleteFile(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (file.isFile() && file.exists()) file.delete();
            return true;
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }
        return false;
    }

    public static Boolean saveFile(String filePath, String value) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return false;
        }
        // createFileStream returns null on failure. The write then throws, the catch logs it, and
        // false is returned. value is encoded with the default charset.
        OutputStream outputStream = createFileStream(filePath);
        try {
            outputStream.write(value.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
            return false;
        }
        return true;
    }

    public static Boolean saveFile(String filePath, InputStream ins) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return false;
        }
        // Copies in 4096-byte chunks until read returns -1. ins is not closed here, so the caller
        // still owns it. A failing close in the finally block turns a true result into false.
        OutputStream outputStream = createFileStream(filePath);
        try {
            byte[] buffer = new byte[4096];
            int len = 0;
            while ((len = ins.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                Log.e(TAG, WzUtils.getExceptionMsg(e));
                return false;
            }
        }
    }

    public static String readFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "filePath is null ");
            return null;
        }

        StringBuffer fileContent = null;
        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        new FileInputStream(file), "GBK");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String lineTxt = null;
                fileContent = new StringBuffer();
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    fileContent.append(lineTxt);
                }
                inputStreamReader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }
        return null == fileContent ? null : fileContent.toString();
    }

    public static OutputStream createFileStream(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new FileOutputStream(file, true);
        } catch (Exception e) {
            Log.e(TAG, WzUtils.getExceptionMsg(e));
        }
        return null;
    }
}
