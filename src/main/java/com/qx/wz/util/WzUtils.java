/*
 * Static helpers for Android platform queries: Bluetooth adapter state and bonded devices, network
 * state, telephony identifiers, a manifest meta-data value, external storage space, and
 * stack-trace text. No method keeps state, so each call reads the platform again. Most methods
 * catch exceptions and return a neutral value such as false, "" or an empty list, so callers
 * cannot tell "unknown" from "no". The pairing helpers form a chain: isMagicBoxPaired calls the
 * no-argument address lookup, which fetches the bonded devices and passes them to the filtering
 * overload.
 */
package com.qx.wz.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The common utils
 */
public class WzUtils {

    private static String TAG = WzUtils.class.getSimpleName();

    /**
     * Enable or disable the bluetooth
     */
    public static boolean setBluetoothAdapterEnable(boolean isEnable) {
        // Returns true only when a change was requested and the adapter accepted it. Asking for
        // the state the adapter already has returns false. Any exception also returns false,
        // including the one raised when getDefaultAdapter gives null because the device has no
        // adapter.
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean isEnabled = bluetoothAdapter.isEnabled();
            if (isEnable && !isEnabled) {
                return bluetoothAdapter.enable();
            } else if (!isEnable && isEnabled) {
                return bluetoothAdapter.disable();
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Detect whether the bluetooth is available
     */
    public static boolean isBluetoothAdapterAvailable() {
        // A false result covers both "no adapter" and "adapter switched off".
        boolean flag = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) flag = bluetoothAdapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * get address of the paried magic box
     */
    public static List<String> getPairedMagicBoxAddress() {
        // Starts as an empty list, so this method never returns null, even with no adapter or no
        // bonded devices. The size check below keeps the overload's null result for an empty set
        // from reaching the caller.
        List<String> pairedMagicAddress = new ArrayList<String>();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = null == bluetoothAdapter ? null
                    : bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0)
                pairedMagicAddress = getPairedMagicBoxAddress(pairedDevices);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pairedMagicAddress;
    }

    /**
     * Keeps the address of each bonded device whose name contains the fixed substring below, and
     * skips devices whose name is null or empty. A null or empty set returns null, unlike the
     * no-argument version. If the loop throws, the addresses gathered so far are returned.
     */
    public static List<String> getPairedMagicBoxAddress(Set<BluetoothDevice> pairedDevices) {
        if (null == pairedDevices || pairedDevices.size() < 1) return null;
        List<String> pairedMagicAddress = new ArrayList<String>();
        try {
            for (BluetoothDevice item : pairedDevices) {
                if (null == item || TextUtils.isEmpty(item.getName())) continue;
                if (item.getName().contains("QX BeiDou Box")) pairedMagicAddress.add(item.getAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pairedMagicAddress;
    }

    /**
     * Returns null when there is no adapter or the lookup throws, so callers must check before
     * iterating.
     */
    public static Set<BluetoothDevice> getPairedBluetoothDevice() {
        Set<BluetoothDevice> pairedDevices = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = null == bluetoothAdapter ? null
                    : bluetoothAdapter.getBondedDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pairedDevices;
    }

    /**
     * Detect whether the magic-box has been paired
     */
    public static boolean isMagicBoxPaired(String magicAddress) {
        // Compares the address by exact, case-sensitive string equality against the filtered
        // bonded list. A null or empty address returns false without touching Bluetooth.
        boolean isPaired = false;
        try {
            if (!TextUtils.isEmpty(magicAddress)) {
                List<String> pairedMagicAddress = getPairedMagicBoxAddress();
                for (int i = 0; i < pairedMagicAddress.size(); i++)
                    if (magicAddress.equals(pairedMagicAddress.get(i))) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPaired;
    }

    /**
     * Detect whether the network is available
     */
    public static boolean isNetworkAvailable(Context context) {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        boolean networkEnable = false;
        // Returns false for a null context, for no active network, or for any exception.
        if (null == context) return networkEnable;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络连接对象
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                networkEnable = networkInfo.isAvailable();
            }
        } catch (Exception e) {
            networkEnable = false;
        }
        return networkEnable;
    }

    /**
     * Read the device IMEI
     */
    public static String getIMEI(Context mContext) {
        // Returns "" for a null context or when the lookup throws. Otherwise it passes on whatever
        // getDeviceId returns.
        if (null == mContext) return "";
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Read the phone number
     */
    public static String getPhoneNumber(Context mContext) {
        if (null == mContext) return "";
        // Starts as null, so an exception from the telephony lookup returns null, while a null
        // context or a null line number returns "".
        String phoneNumber = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            phoneNumber = null != tm.getLine1Number() ? tm.getLine1Number() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    /**
     * Parse the error msg
     */
    public static String getExceptionMsg(Exception e) {
        // Renders the full printStackTrace text, including any cause chain, into a string. A null
        // argument returns null.
        if (e == null) return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String errorMsg = sw.toString();
        pw.close();
        return errorMsg;
    }

    /**
     * Parse the error msg
     */
    public static String getThrowableMsg(Throwable e) {
        // Same rendering as getExceptionMsg, but it accepts any Throwable, including an Error.
        if (e == null) return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String errorMsg = sw.toString();
        pw.close();
        return errorMsg;
    }

    /**
     * Read the AppKey in the meta information
     */
    public static String getAppKey(Context context) {
        // Returns the value stored under the fixed meta-data key, converted with toString, so an
        // integer value comes back as its digits. A null context, a missing bundle, a missing key
        // or an unknown package all give "".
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

    /**
     * Read the available size of inner storage of the phone
     */
    public static long getExternalStorageAvailaleSize() {
        // Free bytes are the block size times the available blocks: 4096-byte blocks with 1000
        // free give 4096000. The long getters only exist from API 18, so older versions use the
        // int getters. Those int values are widened to long before the multiply, so the product
        // cannot overflow int. Exceptions from StatFs are not caught.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0l;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
        } else {
            blockSize = stat.getBlockSizeLong();
        }
        long availableBlocks = 0l;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocks();
        } else {
            availableBlocks = stat.getAvailableBlocksLong();
        }
        return blockSize * availableBlocks;
    }

    /**
     * read the total size of the phone inner storage size
     */
    public static long getExternalStorageTotalSize() {
        // Same calculation as the available-size method, but with the total block count, so the
        // result is the whole volume size in bytes.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0l;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
        } else {
            blockSize = stat.getBlockSizeLong();
        }
        long totalBlockCount = 0l;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalBlockCount = stat.getBlockCount();
        } else {
            totalBlockCount = stat.getBlockCountLong();
        }
        return totalBlockCount * blockSize;
    }

    /**
     * 获取外部存储的目录,一般来说，会返回/storage/emulated/0 这样的目录。其实针对手机而言，
     * 就相当于内部SD卡(通常我们所说的内部存储sdcard)。根据ID号手机会返回不用的路径
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Release CPU
     */
    public static void sleepInMillis(long sleepTimeInMillis) {
        // An interrupt ends the sleep early. The thread's interrupted flag is set again, so a
        // loop that checks it still sees the interrupt.
        try {
            Thread.sleep(sleepTimeInMillis);
        } catch (Throwable t) {
            // Any other Throwable is swallowed and the method returns at once, such as the
            // IllegalArgumentException that a negative duration causes.
            if (t instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }
}
