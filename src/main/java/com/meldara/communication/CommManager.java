/*
 * Holds the connection session for the library as static state: the current ZhdGps, the transport
 * in connection, status enums, device and ZDA times, and the shared linkConfig and rtkConfig
 * objects. Incoming data and status changes go through the notify and set methods, which fan each
 * event out to their listener lists. setGps copies the receiver's settings into linkConfig and
 * rtkConfig through updateFromGps. release clears the session, saving the ZDA time first when the
 * link was Bluetooth, and loadPersistedState reads that time back, which needs appContext to be
 * set beforehand. The remaining helpers map satellite ids, device types and server types, and find
 * device identifiers.
 */
package com.meldara.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meldara.communication.listener.IBox8UConnectStatusListener;
import com.meldara.communication.listener.IBubbleDataListener;
import com.meldara.communication.listener.IConnectStatusListener;
import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.listener.IDataTransSpeedListener;
import com.meldara.communication.listener.INmeaListener;
import com.meldara.communication.listener.IPositionListener;
import com.meldara.communication.listener.IReconnectListener;
import com.meldara.communication.listener.ISatelliteListener;
import com.meldara.communication.object.BubbleBias;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumDiffServerType;
import com.meldara.communication.object.EnumModuleType;
import com.meldara.communication.object.EnumSatelliteType;
import com.meldara.communication.object.GNSSDevice;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;
import com.meldara.communication.object.StatusStaticCollection;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户，管理蓝牙连接时所需的会话状态等等
 */
class CommManager {
    /**
     * Created once by loadPersistedState; release saves times only when it is non-null.
     */
    private static SharedPreferences prefs = null;

    /**
     * Both saved times stay -1 until they are loaded from or written to preferences, and they hold
     * epoch milliseconds.
     */
    public static long lastZdaTime = -1;
    public static long lastSystemTime = -1;

    /**
     * Reset to None by both loadPersistedState and release.
     */
    public static EnumModuleType moduleType = EnumModuleType.None;

    public static Handler handler = null;

    private static ZhdGps gps = null;

    /**
     * 当前连接状态
     */
    public static EnumConnectStatus connectStatus = EnumConnectStatus.NO_CONNECT;

    /**
     * Changed only by setBox8ConnectStatus, and only while box8Listener is set.
     */
    public static EnumConnectStatus box8ConnectStatus = EnumConnectStatus.NO_CONNECT;

    /**
     * 机器时间
     */
    public static Date zdaTime = new Date(0L);

    /**
     * 设备时间
     */
    public static Date deviceTime = new Date(0L);

    /**
     * 系统sync时间
     */
    public static Date systemTime = new Date(0L);

    /**
     * Both collections are dropped to null by release.
     */
    public static StatusStaticCollection statusCollection = null;

    public static StatusStaticCollection statusCollectionBackup = null;

    public static Handler uiHandler = null;

    /**
     * 当前通信对象
     */
    public static DiffTransmission connection = null;

    public static EnumConnectStatus netConnectStatus = EnumConnectStatus.NO_CONNECT;

    /**
     * 传输速度
     */
    public static long transferSpeed = 0;


    /**
     * linkConfig and rtkConfig are single shared objects that updateFromGps overwrites field by
     * field; release does not reset them, so they keep the last receiver's values.
     */
    public static ServerEntry linkConfig = new ServerEntry();

    public static ConnectionSettings rtkConfig = new ConnectionSettings();

    /**
     * A single final instance shared by every user of this class.
     */
    public static final ReadStatus syncLock = new ReadStatus();

    /**
     * Private and final, so getReplyState always returns this same object.
     */
    private static final ReplyState replyState = new ReplyState();

    public static ArrayList<Byte> byteBuffer = new ArrayList<>(0);

    /**
     * The listener lists are plain ArrayLists walked with for-each loops. A listener that adds to
     * or removes from its own list inside a callback makes the iterator throw
     * ConcurrentModificationException.
     */
    public static List<IConnectStatusListener> connectStatusListeners = new ArrayList<>();

    public static List<IReconnectListener> reconnectListeners = new ArrayList<>();

    public static List<IDataListener> receiveListeners = new ArrayList<>();

    public static List<INmeaListener> nmeaListeners = new ArrayList<>();

    public static List<IDataListener> rawDataListeners = new ArrayList<>();

    public static List<IDataListener> dataListeners = new ArrayList<>();

    public static List<IPositionListener> positionListeners = new ArrayList<>();

    public static List<ISatelliteListener> satelliteListeners = new ArrayList<>();

    public static List<IBubbleDataListener> bubbleListeners = new ArrayList<>();

    public static List<IConnectStatusListener> netConnectStatusListeners = new ArrayList<>();

    public static IBox8UConnectStatusListener box8Listener;

    public static List<IDataTransSpeedListener> speedListeners = new ArrayList<>();

    /**
     * appContext must be set before the first call. Preferences are read only on the first
     * successful call, and later calls just reset moduleType. Any exception is swallowed, which
     * leaves the times at their earlier values.
     */
    public static void loadPersistedState() {
        try {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                lastZdaTime = prefs.getLong("comm_last_zda_time", lastZdaTime);
                lastSystemTime = prefs.getLong("comm_last_system_time", lastSystemTime);
            }
            moduleType = EnumModuleType.None;
        } catch (Exception e) {

        }
    }

    /**
     * Read by loadPersistedState and by getMachineNum's MAC fallback.
     */
    public static Context appContext = null;

    /**
     * Times are persisted only for a Bluetooth connection. Date.getYear() counts from 1900, so a
     * zdaTime still at its Date(0) placeholder reads as 1970. It is saved only if Config.minValidYear
     * is 1970 or lower.
     */
    public static void release() {

        // The connection type is read before gps is cleared below, so this block must stay ahead
        // of the resets.
        if (gps != null && gps.getConnectionType() == ConnectionType.BlueTooth) {
            try {
                if (prefs != null && zdaTime.getYear() + 1900 >= Config.minValidYear) {
                    lastZdaTime = zdaTime.getTime();
                    // The phone clock at save time is stored under its own key beside lastZdaTime.
                    // loadPersistedState reads both back under the same keys.
                    lastSystemTime = new Date().getTime();
                    prefs.edit().putLong("comm_last_zda_time", lastZdaTime).apply();
                    prefs.edit().putLong("comm_last_system_time", lastSystemTime).apply();
                }
            } catch (Exception e) {

            }
        }
        // The fields below are reset for every connection type.
        gps = null;
        deviceTime = new Date(0L);
        systemTime = new Date(0L);
        statusCollection = null;
        statusCollectionBackup = null;
        handler = null;


        // zdaTime is reset only after the save above has read it.
        zdaTime = new Date(0L);
        netConnectStatus = EnumConnectStatus.NO_CONNECT;
        moduleType = EnumModuleType.None;
    }

    public static ZhdGps getGps() {
        return gps;
    }

    public static ReplyState getReplyState() {
        return replyState;
    }

    /**
     * Passing null clears the reference; updateFromGps then returns at once, and linkConfig and
     * rtkConfig keep their old values.
     */
    public static void setGps(ZhdGps gps) {
        CommManager.gps = gps;
        updateFromGps(CommManager.gps);
    }

    public static ReceiverInfo getCurrentSetting() {
        if (getGps() != null && getGps().getReceiver() != null) {
            return getGps().getReceiver().getRoverInfo();
        }
        return null;
    }

    /**
     * The ranges are inclusive. For example, id 70 gives GLONASS, while 100 and 0 fall outside
     * every range and give UNKNOWN.
     */
    public final static EnumSatelliteType getSatelliteType(int id) {
        if (id >= 1 && id <= 32) {
            return EnumSatelliteType.GPS;
        }
        if (id >= 120 && id <= 151) {
            return EnumSatelliteType.SBAS;
        }
        if (id >= 65 && id <= 96) {
            return EnumSatelliteType.GLONASS;
        }
        if (id >= 161 && id <= 197) {
            return EnumSatelliteType.BDS;
        }
        return EnumSatelliteType.UNKNOWN;
    }

    public static boolean isQbox(EnumDeviceType deviceType) {
        return deviceType == EnumDeviceType.QBOX5 || deviceType == EnumDeviceType.QBOX6;
    }

    /**
     * No device type is a handheld receiver: SYSTEM, the handheld's own GNSS, is tested apart.
     */
    public static boolean isHandheldType(EnumDeviceType deviceType) {
        return false;
    }

    /**
     * The connected receiver's identity and state, or null without a receiver.
     */
    public static ReceiverInfo getDeviceInfo() {
        return getCurrentSetting();
    }

    public static boolean isHighPrecisionDevice(EnumDeviceType deviceType) {
        // QBOX5 and QBOX6 count only on API 18 (JELLY_BEAN_MR2) and above; the other listed types
        // count on any API level.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isQbox(deviceType)) || deviceType == EnumDeviceType.QBOX8 || deviceType == EnumDeviceType.QBOX8_U ||
                deviceType == EnumDeviceType.V100 || deviceType == EnumDeviceType.V90 || deviceType == EnumDeviceType.V90_PLUS
                || deviceType == EnumDeviceType.A12 || deviceType == EnumDeviceType.A20 || deviceType == EnumDeviceType.IRTK2
                || deviceType == EnumDeviceType.IRTK3 || deviceType == EnumDeviceType.SYSTEM;
    }

    /**
     * 从设备读取信息
     *
     * @param gps
     */
    private static void updateFromGps(final ZhdGps gps) {
        // Every missing part is checked before the first write below, so either the whole update
        // happens or none of it does.
        if (gps == null) {
            return;
        }
        if (gps.getReceiver() == null) {
            return;
        }
        if (gps.getProtocol() == null) {
            return;
        }
        ReceiverInfo receiverInfo = gps.getReceiver().getRoverInfo();
        if (receiverInfo == null) {
            return;
        }
        DiffServerConfig serverSettings = gps.getReceiver().getStatus();
        if (serverSettings == null) {
            return;
        }
        StatusCache cache = gps.getProtocol().getMessage();
        if (cache == null) {
            return;
        }
        linkConfig.slot = receiverInfo.getSlot();
        linkConfig.mode = receiverInfo.getDataLinkMode();
        //非蓝牙连接时,HpcNetwork模式按外挂数据链处理.
        if (gps.getConnectionType() != ConnectionType.BlueTooth) {
            if (linkConfig.mode == DataLinKMode.HpcNetwork) {
                linkConfig.mode = DataLinKMode.OuterDataLink;
            }
        }
        //如果连接内挂UHF时,未启用数传电台,则按外挂数据链处理.
        if (!receiverInfo.getReceiverData().enabledA && linkConfig.mode == DataLinKMode.InnerUHF) {
            linkConfig.mode = DataLinKMode.OuterDataLink;
        }
        linkConfig.accuracy = receiverInfo.getAccuracy();
        // Stores what clone() returns rather than the receiver's own status object.
        linkConfig.config = (DiffServerConfig) serverSettings.clone();

        linkConfig.timestamp = ByteUtil.parseLong(receiverInfo.getSerial());

        // Each rtkConfig field is copied from the altitude data value exactly as paired here, and
        // the cache is read again for every field.
        rtkConfig.baudRate = cache.getAltitudeData().value.baudRate;
        rtkConfig.protocolType = cache.getAltitudeData().value.inputFormat;
        rtkConfig.elevationCutoff = cache.getAltitudeData().value.elevationCutoff;
        rtkConfig.checksum = cache.getAltitudeData().value.healthA;
        rtkConfig.debug = cache.getAltitudeData().value.healthD;
        rtkConfig.saveLog = cache.getAltitudeData().value.sbasEnabled;
        rtkConfig.autoStart = cache.getAltitudeData().value.healthB;

        rtkConfig.useRtcm = cache.getAltitudeData().value.healthC;

        // NTRIP is cleared on every update, whatever the device reports.
        rtkConfig.ntripEnabled = false;
    }


    /**
     * 判断是否已有连接
     * @return
     */
    public static boolean isWorking() {
        // True only when a connection exists and reports itself open.
        return connection != null && connection.isOpen();
    }

    /**
     * 暂停连接
     */
    public static void pauseConnection() {
        //连接存在的时候.
        if (connection != null) {
            // After pausing, the calling thread is blocked for 10 seconds whenever either
            // rtkConfig flag is set.
            connection.pause();
            if (rtkConfig != null && (rtkConfig.qualityFlag || rtkConfig.validFlag)) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }
            }
        }
    }

    /**
     * 重新连接
     */
    public static void resumeConnection() {
        if (connection != null) {
            connection.resume();
        }
    }


    /**
     * 账号服务器转成对应的int
     * @param type
     * @return
     */
    public static int diffServerTypeToInt(EnumDiffServerType type) {
        // CORS and QIANXUN both map to 0, ZHD maps to 1, and any other type gives -1. A null type
        // makes the enum switch throw NullPointerException.
        switch (type) {
            case CORS:
            case QIANXUN:
                return 0;
            case ZHD:
                return 1;
        }
        return -1;
    }
    /**
     * 账号服务器类型转成数字对应的类型
     * @param value
     * @return
     */
    public static EnumDiffServerType intToDiffServerType(int value) {
        // Every value other than 1, including -1, maps to CORS, so QIANXUN becomes 0 and comes
        // back as CORS.
        switch (value) {
            case 0:
                return EnumDiffServerType.CORS;
            case 1:
                return EnumDiffServerType.ZHD;
        }
        return EnumDiffServerType.CORS;
    }


    public static void setConnectStatus(EnumConnectStatus status) {
        // Listeners hear only real changes: setting the same status twice notifies once. Null
        // entries are skipped.
        if (connectStatus != status) {
            connectStatus = status;

            for (IConnectStatusListener listener : connectStatusListeners) {
                if (listener != null) {
                    listener.onChanged(status);
                }
            }
        }
    }

    public static void notifyReconnectStart() {
        for (IReconnectListener listener : reconnectListeners) {
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    public static void notifyReconnectResult(boolean reconnected) {
        for (IReconnectListener listener : reconnectListeners) {
            if (listener != null) {
                listener.onResult(reconnected);
            }
        }
    }

    /**
     * Like the other notify loops, this calls each non-null listener in the order it was
     * registered.
     */
    public static void notifyReceived(byte[] data) {
        for (IDataListener listener : receiveListeners) {
            if (listener != null) {
                listener.onReceived(data);
            }
        }
    }

    public static void notifyNmeaReceived(String data) {
        for (INmeaListener listener : nmeaListeners) {
            if (listener != null) {
                listener.onReceived(data);
            }
        }
    }

    public static void addDataListener(IDataListener listener) {
        // Null and already-present listeners are ignored, and presence is judged by equals.
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    public static void removeDataListener(IDataListener listener) {
        if (listener != null && dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    public static void notifyRawDataReceived(byte[] data) {
        // The app's GGA listeners hear nothing while the receiver's output is suppressed.
        for (IDataListener listener : rawDataListeners) {
            if (listener != null && !isOutputHeldBack()) {
                listener.onReceived(data);
            }
        }

        // dataListeners receive every chunk, even while raw output is held back.
        for (IDataListener listener : dataListeners) {
            if (listener != null) {
                listener.onReceived(data);
            }
        }
    }

    /** Whether the receiver's output is held back (suppressed while its end date has passed). */
    public static boolean isOutputHeldBack() {
        return gps != null && gps.isSuppressOutput();
    }

    public static void notifyPositionReceived(GpsPoint point) {
        for (IPositionListener listener : positionListeners) {
            if (listener != null) {
                listener.onReceived(point);
            }
        }
    }

    public static void notifySatelliteReceived(ConcurrentHashMap<Integer, Satellite> data) {
        for (ISatelliteListener listener : satelliteListeners) {
            if (listener != null) {
                listener.onReceived(data);
            }
        }
    }

    public static void notifyBubbleReceived(BubbleBias data) {
        for (IBubbleDataListener listener : bubbleListeners) {
            if (listener != null) {
                listener.onReceived(data);
            }
        }
    }

    /**
     * 设置QBOX8数据连接状态监听器
     */
    public static void setBox8Listener(IBox8UConnectStatusListener listener) {
        box8Listener = listener;
    }

    public static void setNetConnectStatus(EnumConnectStatus value) {
        // Listeners are called only when the value actually changes.
        if (netConnectStatus != value) {
            netConnectStatus = value;

            for (IConnectStatusListener listener : netConnectStatusListeners) {
                listener.onChanged(netConnectStatus);
            }
        }
    }

    public static void setBox8ConnectStatus(EnumConnectStatus value) {
        // Without a listener, the status is not stored either. Unlike the other setters, a
        // repeated value still notifies.
        if (box8Listener != null) {
            box8ConnectStatus = value;
            box8Listener.onChanged(box8ConnectStatus);
        }
    }

    public static void setTransferSpeed(long value) {
        transferSpeed = value;

        // Every call notifies, even when the speed is unchanged.
        for (IDataTransSpeedListener listener : speedListeners) {
            listener.onUpdated(transferSpeed);
        }
    }

    /**
     * 得到机器号
     * @return String
     */
    public static String getMachineNum() {
        // Without a default device, the Wi-Fi MAC is used, which is "unknown" when appContext is
        // null.
        GNSSDevice device = GNSSDevice.getDefualtDevice();
        if (device != null) {
            return device.getMachineNum();
        }
        return getMacAddress(appContext);
    }

    /**
     * 得到设备型号
     * @return
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获得系统版本号
     * @return
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 读取系统属性ro.build.display.id, 获取不到则返回unknown
     * @return
     */
    public static String getSystemDisplayId() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties.get(key, default) is static, so the first argument to invoke is
            // ignored. A missing property yields the default "unknown".
            return (String) (get.invoke(c, "ro.build.display.id", "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }


    /**
     * 获取设备ID
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        try {
            String deviceId = "";

            // Sources are tried in order: the telephony id, then the Wi-Fi MAC, then the wlan0
            // hardware address, then "unknown".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    deviceId = tm.getDeviceId();
                } catch (SecurityException e) {
                    // API 29+ refuses the telephony id; the next sources are tried.
                    deviceId = "";
                }
            }
            if (TextUtils.isEmpty(deviceId)) {
                //获取wifi地址
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        deviceId = info.getMacAddress();
                        // A MAC equal to this fixed value is treated as empty, so the interface
                        // scan below runs.
                        if (deviceId != null && deviceId.equals("02:00:00:00:00:00")) {
                            deviceId = "";
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(deviceId)) {
                // Every interface is scanned for one named wlan0, compared without case.
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (nif != null && !TextUtils.isEmpty(nif.getName()) && nif.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes != null && macBytes.length > 0) {
                            StringBuilder mac = new StringBuilder();
                            for (byte b : macBytes) {
                                // %02X on a Byte treats negative values as unsigned, so -1 becomes
                                // "FF". The trailing colon is removed afterwards: bytes 0x1A and
                                // 0x2B become "1A:2B".
                                mac.append(String.format("%02X:", b));
                            }
                            if (mac.length() > 0) {
                                mac.deleteCharAt(mac.length() - 1);
                            }
                            deviceId = mac.toString();
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "unknown";
            }
            return deviceId;

        } catch (Exception e) {
            // Any other failure is written to an error file, and "unknown" is returned.
            CommLogger.logError(e);
        }
        return "unknown";
    }

    public static String getMacAddress(Context context) {
        if (context != null) {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return "unknown";
                }

                WifiInfo info = wifi.getConnectionInfo();
                if (info == null) {
                    return "unknown";
                }
                // The value is returned without the filtering that getDeviceId applies.
                return info.getMacAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "unknown";
    }

    public static boolean isQpad() {
        String model = "";
        GNSSDevice device = GNSSDevice.getDefualtDevice();
        if (device != null && device.getDeviceType() != null) {
            model = device.getDeviceType().getLabel();
        }
        // With no default device or type, the label stays empty and the result is false.
        return (model.startsWith("Qpad") || model.startsWith("Qmini"));
    }

    /**
     * 获取当前机型的因子A,如果不支持,则返回0
     *
     * @return
     */
    public static float getFactorA() {
        // Returns 0 whenever no device is connected. Each listed type gets the same value.
        if (DeviceManager.getInstance().isConnected()) {
            switch (DeviceManager.getInstance().getDeviceType()) {
                case QBOX8:
                case A20:
                case IRTK3:
                case IRTK2:
                case A12:
                case V100:
                case V90_PLUS:
                case V90:
                case QBOX8_U:
                case SYSTEM:
                    return 0.13f;
            }
        }
        return 0;
    }

    /**
     * 获取当前机型的因子B,如果不支持,则返回0
     *
     * @return
     */
    public static float getFactorB() {
        if (DeviceManager.getInstance().isConnected()) {
            // Types not listed here get 0, so a type such as A20 has a nonzero factor A but a
            // factor B of 0.
            switch (DeviceManager.getInstance().getDeviceType()) {
                case QBOX8:
                    return 0.05576f;
                case SYSTEM:
                    return 0.06633f;
                case V90:
                    return 0.08925f;
                case V90_PLUS:
                    return 0.1018f;
                case V100:
                    return 0.0772f;
            }
        }
        return 0;
    }
}
