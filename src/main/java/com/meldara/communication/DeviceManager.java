/*
 * Wraps the shared static connection state in CommManager behind one object, so callers can query
 * and drive either an external GNSS receiver or the built-in SYSTEM module. The two connect
 * methods create the Gps object and open it over a plain port or a bound BLE service. The
 * Bluetooth one also starts power and signal polling and attaches a reconnect listener. disconnect
 * undoes these steps and releases the shared state. Status getters build on each other:
 * isConnected, then isOnline, then a held-back-output check. Most commands return early unless
 * isOnline holds, and raw writes and data requests pause the shared connection and resume it in a
 * finally block.
 */
package com.meldara.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.listener.IReconnectListener;
import com.meldara.communication.object.CorsNode;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.DiffServerInfo;
import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumGGAStatus;
import com.meldara.communication.object.EnumModuleType;
import com.meldara.communication.object.EnumWorkMode;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;
import com.meldara.communication.object.TrackManagerInfo;
import com.meldara.communication.object.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceManager {
    /**
     * Singleton slot, filled by getInstance on first use.
     */
    private static DeviceManager instance = null;
    /**
     * Set by cancelConnect and cleared at the start of the Bluetooth connect. Because connect
     * checks it again after tearing down the old link, a cancel that arrives during that teardown
     * stops the new connection.
     */
    private boolean cancelRequested = false;
    /**
     * Registered on the Gps by the Bluetooth connect and removed first thing in disconnect.
     * Handheld types act on the result at once. External receivers report success only after a
     * background task confirms the link really carries data.
     */
    private IReconnectListener reconnectListener = new IReconnectListener() {
        @Override
        public void onStart() {
            CommManager.notifyReconnectStart();
        }

        @Override
        public void onResult(boolean result) {
            // For handhelds a successful reconnect just refreshes the power reading, and a failed
            // one tears everything down before listeners are notified.
            if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
                if (result) {
                    PowerCheckManager.getInstance().updatePowerRate();
                } else {
                    disconnect();
                }
                CommManager.notifyReconnectResult(result);
            } else {
                if (result) {
                    // The check runs off the callback thread because it sleeps for several
                    // seconds.
                    TaskManager.getInstance().execute(new SimpleTask() {
                        // Volatile because the data callback sets it on the receiving thread while
                        // request() polls it on the task thread.
                        private volatile boolean connected;
                        private IDataListener dataListener = new IDataListener() {
                            @Override
                            public void onReceived(byte[] data) {
                                // Any non-null packet counts as proof that data is flowing; the
                                // content is not inspected.
                                if (data != null) {
                                    connected = true;
                                }
                            }
                        };

                        @Override
                        public Object request(Object... params) {
                            try {
                                Thread.sleep(3000);
                                connected = false;
                                boolean connectResult = CommManager.getGps().getCommander().refreshVersion();
                                // n-- > 0 with n = 3 allows three retries: 3, 2 and 1 pass, and 0
                                // stops the loop. That gives at most four version queries, one
                                // second apart after the first.
                                int n = 3;
                                while (!connectResult && n-- > 0) {
                                    Thread.sleep(1000);
                                    connectResult = CommManager.getGps().getCommander().refreshVersion();
                                }
                                if (connectResult) {
                                    // The listener is added only after the version query succeeds.
                                    // Polling stops as soon as data arrives, so a live receiver
                                    // returns within about a second, while a silent one returns
                                    // false after ten one-second waits.
                                    CommManager.addDataListener(dataListener);
                                    n = 10;
                                    while (!connected && n-- > 0) {
                                        Thread.sleep(1000);
                                    }

                                    CommManager.removeDataListener(dataListener);
                                }
                                // False either because the version query never succeeded or
                                // because no data arrived in time.
                                return connected;
                            } catch (Throwable e) {
                                // The helper never returns; the outer throw only satisfies the
                                // compiler, and the original checked exception (for example
                                // InterruptedException) reaches the task runner unwrapped.
                                throw sneakyThrow(e);
                            }
                        }

                        @Override
                        public void onResult(Object value, Object... extras) {
                            super.onResult(value, extras);
                            // Safe to unbox because request() only ever returns a Boolean or
                            // throws.
                            boolean result = (boolean) value;
                            if (result) {
                                PowerCheckManager.getInstance().updatePowerRate();

                                DeviceManager.this.requestData();//请求电台返回数据
                            } else {
                                // A failed verification is treated exactly like a failed
                                // reconnect: full teardown, then notification with false.
                                disconnect();
                            }
                            CommManager.notifyReconnectResult(result);
                        }

                        @Override
                        public void onError(Exception e, Object... extras) {
                            super.onError(e, extras);
                        }

                        // 原样抛出受检异常，交由任务处理
                        @SuppressWarnings("unchecked")
                        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                            // The cast to T is erased at runtime, so the same exception object
                            // propagates, and the call site infers RuntimeException and need not
                            // declare it.
                            throw (T) thrown;
                        }
                    });
                } else {
                    disconnect();
                    CommManager.notifyReconnectResult(result);
                }
            }
        }
    };
    /**
     * Read by sendDataRequest: tilt data is requested automatically only while this is true and
     * the receiver reports tilt support.
     */
    private boolean enableBubble = true;

    private DeviceManager() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void initLog(Context context, File directory) {
        CommLogger.init(context, directory);
    }

    public static boolean isGisProduct() {
        return CommManager.isQpad();
    }

    public static String getModel() {
        return CommManager.getDeviceModel();
    }

    public static String getSystemVersion() {
        return CommManager.getSystemDisplayId();
    }

    public static String getAndroidVersion() {
        return CommManager.getOsVersion();
    }

    public static String getMacAddress(Context context) {
        return CommManager.getMacAddress(context);
    }

    public static String getDeviceID(Context context) {
        return CommManager.getDeviceId(context);
    }

    public EnumConnectStatus getConnectStatus() {
        return CommManager.connectStatus;
    }

    public EnumDeviceType getDeviceType() {
        // UNKNOWN stands in whenever no Gps object exists, so the isSupport* checks below work
        // before any connection.
        return CommManager.getGps() == null ? EnumDeviceType.UNKNOWN : CommManager.getGps().deviceType;
    }

    /**
     * SYSTEM devices are identified by the machine number and external receivers by the serial in
     * the device info. An empty string is returned while disconnected.
     */
    public String getDeviceId() {
        if (isConnected()) {
            if (getDeviceType() == EnumDeviceType.SYSTEM) {
                return CommManager.getMachineNum();
            } else {
                return CommManager.getDeviceInfo().getSerial();
            }
        } else {
            return "";
        }
    }

    /**
     * An external receiver still counts as connected while RECONNECTING, provided its serial was
     * read; SYSTEM must be fully CONNECTED. This keeps device info readable during a reconnect.
     */
    public boolean isConnected() {
        if (CommManager.getGps() == null) {
            return false;
        }

        if (CommManager.getGps().deviceType == EnumDeviceType.SYSTEM) {
            return getConnectStatus() == EnumConnectStatus.CONNECTED;
        } else {
            return (getConnectStatus() == EnumConnectStatus.CONNECTED || getConnectStatus() == EnumConnectStatus.RECONNECTING)
                    && CommManager.getDeviceInfo() != null && CommManager.getDeviceInfo().getSerial() != null;
        }
    }

    /**
     * Stricter than isConnected: RECONNECTING no longer counts for handhelds. Other external
     * receivers defer to the Gps object's own online flag.
     */
    public boolean isOnline() {
        if (!isConnected()) {
            return false;
        }

        if (CommManager.getGps().deviceType == EnumDeviceType.SYSTEM) {
            return getConnectStatus() == EnumConnectStatus.CONNECTED;
        } else if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return (getConnectStatus() == EnumConnectStatus.CONNECTED);
        } else {
            return CommManager.getGps().isOnline();
        }
    }

    public boolean isReconnecting() {
        return CommManager.getGps() != null && getConnectStatus() == EnumConnectStatus.RECONNECTING;
    }

    /**
     * With no Gps object the result is true, so callers treat the disconnected state the same as
     * expired.
     */
    public boolean isOverday() {
        if (CommManager.getGps() == null) {
            return true;
        }
        return CommManager.getGps().isOverday();
    }

    /**
     * Requires a live link and unsuppressed output before the latest fix in the protocol message
     * is checked; any failed step yields false.
     */
    public boolean isPosition() {
        if (!isOnline() || CommManager.isOutputHeldBack()) {
            return false;
        }

        GpsPoint gpsPoint = CommManager.getGps().getProtocol().getMessage().getGpsPoint().value;
        if (!gpsPoint.isPositioned()) {
            return false;
        }
        return true;
    }

    public Date getGpsDate() {
        return CommManager.zdaTime;
    }

    public Date getExpiredDate() {
        return CommManager.deviceTime;
    }

    /**
     * Refreshed by bubbleCalibrate after a successful calibration.
     */
    public Date getBubbleCalibrateDate() {
        return CommManager.systemTime;
    }

    /**
     * Only the QBOX8, QBOX8_U, V100, IRTK3 and A20 report this value; any other type, or no
     * connection, yields an empty string.
     */
    public String getOemDataVersion() {
        if (isConnected()
                && (CommManager.getGps().deviceType == EnumDeviceType.QBOX8
                || CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U
                || CommManager.getGps().deviceType == EnumDeviceType.V100
                || CommManager.getGps().deviceType == EnumDeviceType.IRTK3
                || CommManager.getGps().deviceType == EnumDeviceType.A20)) {
            return CommManager.getGps().getCommander().getRoverInfo().getOemDataVersion();
        } else {
            return "";
        }
    }

    /**
     * -1 marks "not connected", so callers can tell it apart from a real version number.
     */
    public double getFirmwareVersion() {
        if (isConnected()) {
            return CommManager.getDeviceInfo().getFirmwareVersion();
        } else {
            return -1;
        }
    }

    public double getHardwareVersion() {
        if (isConnected()) {
            return CommManager.getDeviceInfo().getHardwareVersion();
        } else {
            return -1;
        }
    }

    /**
     * RoverStation is the default while disconnected.
     */
    public EnumWorkMode getWorkMode() {
        if (isConnected()) {
            return CommManager.getDeviceInfo().getWorkMode();
        } else {
            return EnumWorkMode.RoverStation;
        }
    }

    /**
     * Handhelds return the stored value without querying. Both external branches first query the
     * receiver with readSignal and return 0 if that fails, so each call here costs a round trip.
     */
    public int getPowerRate() {
        if (!isOnline()) {
            return 0;
        }
        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            //手簿电量获取
            return (int) CommManager.getDeviceInfo().getTimeoutSec();
        } else {
            if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
                if (CommManager.getGps().getCommander().readSignal()) {
                    //电量获取成功
                    return (int) CommManager.getDeviceInfo().getTimeoutSec();
                } else {
                    return 0;
                }
            } else {
                if (CommManager.getGps().getCommander().readSignal()) {
                    //电量获取成功
                    return (int) CommManager.getDeviceInfo().getTimeoutSec();
                } else {
                    return 0;
                }
            }
        }
    }

    //获取qbox8u的信号值
    public int getSignalValue() {
        // -1 covers three cases: offline, not a QBOX8_U, or a failed signal read. Unlike
        // getPowerRate this returns getTimeout rather than getTimeoutSec.
        if (!isOnline()) {
            return -1;
        }
        if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
            return CommManager.getGps().getCommander().readSignal() ? (int) CommManager.getDeviceInfo().getTimeout() : -1;
        }
        return -1;
    }

    public GpsPoint getPosition() {
        if (!isOnline() || CommManager.isOutputHeldBack()) {
            return null;
        }
        // The fix is cloned, so callers can keep or modify it without touching the point the
        // protocol keeps updating.
        return (GpsPoint) CommManager.getGps().getProtocol().getMessage().getGpsPoint().value.clone();
    }

    public ConcurrentHashMap<Integer, Satellite> getSatellites() {
        if (!isOnline() || CommManager.isOutputHeldBack()) {
            return null;
        }
        // The map held by the protocol message is returned itself, so its contents keep changing
        // as new satellite data is parsed.
        return CommManager.getGps().getProtocol().getMessage().getSatellites().value;
    }

    public boolean isSupportDiff() {
        // SYSTEM supports differential data only when CommManager reports a module other than
        // None.
        return getDeviceType() == EnumDeviceType.QBOX8
                || getDeviceType() == EnumDeviceType.QBOX8_U
                || getDeviceType() == EnumDeviceType.QBOX5
                || getDeviceType() == EnumDeviceType.QBOX6
                || getDeviceType() == EnumDeviceType.V100
                || getDeviceType() == EnumDeviceType.V90
                || getDeviceType() == EnumDeviceType.V90_PLUS
                || getDeviceType() == EnumDeviceType.A20
                || getDeviceType() == EnumDeviceType.A12
                || getDeviceType() == EnumDeviceType.IRTK2
                || getDeviceType() == EnumDeviceType.IRTK3
                // 手簿检测数据链
                || (getDeviceType() == EnumDeviceType.SYSTEM && CommManager.moduleType != EnumModuleType.None)
                ;
    }

    public boolean isSupportStaticCollection() {
        return getDeviceType() == EnumDeviceType.QBOX8
                || getDeviceType() == EnumDeviceType.QBOX8_U
                || getDeviceType() == EnumDeviceType.V100
                || getDeviceType() == EnumDeviceType.V90
                || getDeviceType() == EnumDeviceType.V90_PLUS
                || getDeviceType() == EnumDeviceType.A12
                || getDeviceType() == EnumDeviceType.A20
                || getDeviceType() == EnumDeviceType.IRTK2
                || getDeviceType() == EnumDeviceType.IRTK3
                || (getDeviceType() == EnumDeviceType.SYSTEM && CommManager.moduleType == EnumModuleType.CM_With_Static)
                ;
    }

    /**
     * Static collection support with two exclusions. For example, a V100 in RoverStation mode
     * gives true, while a QBOX8 or any receiver in StaticStation mode gives false.
     */
    public boolean isSupportPPK() {
        return isSupportStaticCollection()
                && getDeviceType() != EnumDeviceType.QBOX8_U
                && getDeviceType() != EnumDeviceType.QBOX8
                && getWorkMode() != EnumWorkMode.StaticStation;
    }

    public EnumModuleType getModuleType() {
        return CommManager.moduleType;
    }

    /**
     * Connects without a chosen device through ZhdGps.create. Any existing link is dropped first,
     * and a failed attempt releases the shared state so isConnected stays false. No reconnect
     * listener or polling is set up on this path.
     */
    public boolean connect(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        CommManager.appContext = context;
        CommManager.loadPersistedState();
        if (isConnected()) {
            disconnect();
        }
        CommManager.setGps(ZhdGps.create(context));
        boolean result = CommManager.getGps().connect(CommManager.getGps());
        if (result) {
            CommManager.setConnectStatus(EnumConnectStatus.CONNECTED);
        } else {
            CommManager.release();
        }
        return result;
    }

    /**
     * Stops an attempt in progress on both the Gps object and the BLE service, and records the
     * request for the Bluetooth connect to check.
     */
    public void cancelConnect() {
        if (CommManager.getGps() != null) {
            CommManager.getGps().cancelConnect();
        }
        ServiceBleComm.cancelBound();
        this.cancelRequested = true;
    }

    /**
     * Rejects a null context, a null device or a type that is not high-precision before touching
     * shared state, so a rejected call leaves an existing connection alone.
     */
    public boolean connect(@NonNull Context context, EnumDeviceType deviceType, @NonNull BluetoothDevice device, Handler handler) {
        if (context == null) {
            return false;
        } else if (!CommManager.isHighPrecisionDevice(deviceType)) {
            return false;
        } else if (device == null) {
            return false;
        }
        CommManager.appContext = context;
        CommManager.loadPersistedState();

        // Cleared here so a cancel left over from an earlier attempt does not abort this one.
        cancelRequested = false;

        if (isConnected()) {
            disconnect();
        }

        // Checked after disconnect, which may take a while, so a cancel issued meanwhile returns
        // before a new Gps object is created.
        if (cancelRequested) {
            return false;
        }

        CommManager.setGps(ZhdGps.createForDevice(context, deviceType, device));
        CommManager.handler = handler;
        // A Qbox on a BLE link is opened and watched by the bound ServiceBleComm.
        boolean result = CommManager.getGps().getPort() instanceof BleConnection
                ? ServiceBleComm.bindAndOpen(context, CommManager.getGps())
                : CommManager.getGps().connect(CommManager.getGps());

        if (result) {
            // External receivers get 500 ms to settle before the first data request. A QBOX8_U is
            // skipped here, and the request is never sent for handhelds or SYSTEM.
            if (!CommManager.isHandheldType(CommManager.getGps().deviceType) && CommManager.getGps().deviceType != EnumDeviceType.SYSTEM) {
                // 蓝牙设备，在连接后获取一次数据
                //延时一段时间后执行接下来的步骤
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (CommManager.getGps().deviceType != EnumDeviceType.QBOX8_U) {
                    requestData();
                }
            }

            // 开启电量检测线程，检测电台电量
            PowerCheckManager.getInstance().start();
            if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
                SignalCheckManager.getInstance().start();
            }
            // The reconnect listener is attached last, only after a successful open, and
            // disconnect removes it again.
            CommManager.getGps().addReconnectListener(reconnectListener);
        } else {
            CommManager.release();
        }
        return result;
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * Removes the reconnect listener first, so the link drop below cannot trigger reconnect
     * callbacks. Polling and differential work stop before the port is disconnected and closed.
     */
    public void disconnect(boolean forceClearQuartet) {
        if (CommManager.getGps() == null) {
            return;
        }
        CommManager.getGps().removeReconnectListener(reconnectListener);
        // 停止电量检测线程
        PowerCheckManager.getInstance().stop();
        if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
            SignalCheckManager.getInstance().stop();
            // 断开连接后，设置信号变量为 NO_CONNECT
            CommManager.setBox8ConnectStatus(EnumConnectStatus.NO_CONNECT);
        }

        // A rover setup still in CONNECTING state is cancelled before the differential manager is
        // stopped.
        if (CommManager.netConnectStatus == EnumConnectStatus.CONNECTING) {
            HpcDiffManager.getInstance().cancelSetRover();
        }

        HpcDiffManager.getInstance().stop();
        ServiceBleComm.closeBound();
        // 蓝牙断开
        CommManager.getGps().disconnect();

        if (CommManager.isHandheldType(CommManager.getGps().deviceType) && forceClearQuartet) {
            // No receiver command is known that clears the saved config.
        }
        CommManager.getGps().close();

        // Release comes last because every step above still reads getGps().
        CommManager.release();
    }

    /**
     * Only for external receivers that are online. Each of up to 10 attempts clears the ack flag,
     * sends the request set and waits 10 ms; the loop stops at the first ack. An exception ends
     * the attempts, but resumeConnection still runs.
     */
    public void requestData() {
        if (!isOnline() || CommManager.isHandheldType(CommManager.getGps().deviceType) || CommManager.getGps().deviceType == EnumDeviceType.SYSTEM) {
            return;
        }
        try {
            // 当获取到ack标志位后停止请求
            CommManager.pauseConnection();
            int repeat = 10;
            for (int i = 0; i < repeat; i++) {
                CommManager.getGps().getProtocol().ackReceived = false;
                sendDataRequest();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }

                if (CommManager.getGps().getProtocol().ackReceived) {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            CommManager.resumeConnection();
        }
    }

    /**
     * The QBOX8 and QBOX8_U use the NovAtel log commands; all other receivers get the generic
     * DataRequest records.
     */
    private void sendDataRequest() {
        if (!isOnline() || CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        CommLogger.writeOperatorLog("request data");
        if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U || CommManager.getGps().deviceType == EnumDeviceType.QBOX8) {
            NovAtelProtocol novAtelProtocol = (NovAtelProtocol) CommManager.getGps().getProtocol();
            if (novAtelProtocol != null) {
                // Unlogging first leaves only the logs listed below active, each at rate 1. The
                // configuration is then saved on the receiver.
                novAtelProtocol.unlogAll();
                novAtelProtocol.setBestPosRate(1);
                novAtelProtocol.setGsaRate(1);
                novAtelProtocol.setRefStationRate(1);
                novAtelProtocol.setVtgRate(1);
                novAtelProtocol.setGsvRate(1);
                novAtelProtocol.setTrackStatRate(1);
                novAtelProtocol.setGpzdaRate(1);
                novAtelProtocol.setGgaRate(1);
                novAtelProtocol.setRmcRate(1);
                novAtelProtocol.setGstRate(1);
                novAtelProtocol.saveConfig();
            }
        } else {
            // Each record is sent at interval 1, except base location, which is requested only
            // when it changes.
            DataRequest[] datas = new DataRequest[]{
                    new DataRequest(DataType.Time, Coordinate.interval, 1, false),
                    new DataRequest(DataType.Location, Coordinate.interval, 1, false),
                    new DataRequest(DataType.Dop, Coordinate.interval, 1, false),
                    new DataRequest(DataType.BaseLocation, Coordinate.onchanged, 1, false),
                    new DataRequest(DataType.Ephemeris, Coordinate.interval, 1, false),
                    new DataRequest(DataType.SpeedAzi, Coordinate.interval, 1, false)};
            CommManager.getGps().getProtocol().dispatchRecords(datas);
            // 只有支持水平气泡的电台才发送指令获取水平气泡的数据，否则不主动请求
            if (CommManager.getDeviceInfo().getReceiverData().hasTilt) {
                // requestBubbleData checks isOnline and tilt support again, so this guard mainly
                // applies the enableBubble flag.
                if (enableBubble == true)
                    requestBubbleData();
            }
        }
    }

    /**
     * Like the rate setters below, this assumes the protocol also implements DeviceEventListener,
     * and it does nothing for handhelds or while offline.
     */
    public void requestUnlogAll() {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).unlogAll();
    }

    /**
     * The rate is passed to the receiver unchecked; the same applies to the VTG, RMC, GSV, GST and
     * GSA setters.
     */
    public void requestGGA(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setGgaRate(rate);
    }

    public void requestVTG(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setVtgRate(rate);
    }

    public void requestRMC(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setRmcRate(rate);
    }

    public void requestGSV(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setGsvRate(rate);
    }

    public void requestGST(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setGstRate(rate);
    }

    public void requestGSA(int rate) {
        if (!isOnline()) {
            return;
        }

        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        ((DeviceEventListener) CommManager.getGps().getProtocol()).setGsaRate(rate);
    }

    /**
     * 发送自定义的数据
     */
    public void write(byte[] data) {
        // Null or empty data is ignored. Any write failure is swallowed, and the connection is
        // always resumed.
        if (data == null || data.length < 1) {
            return;
        }
        if (!isOnline()) {
            return;
        }
        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }
        try {
            CommManager.pauseConnection();
            CommManager.getGps().getProtocol().writeBytes(data, 0, data.length);
        } catch (Exception e) {

        } finally {
            CommManager.resumeConnection();
        }
    }

    /**
     * 发送自定义的命令
     */
    public void writeLine(String data) {
        // Returns silently on null, empty or failed writes, so callers get no success signal; the
        // finally block still resumes the connection.
        if (data == null || data.length() < 1) {
            return;
        }
        if (!isOnline()) {
            return;
        }
        if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
            return;
        }

        try {
            CommManager.pauseConnection();
            CommManager.getGps().getProtocol().writeLine(data);
        } catch (Exception e) {
            return;
        } finally {
            CommManager.resumeConnection();
        }
    }

    /**
     * 发送注册码
     */
    public EnumCommResult regist(String registCode) {
        // Checks run in order: disconnected, reconnecting, unsupported type, bad length,
        // non-numeric code. Only then is anything sent.
        if (!isConnected()) {
            return EnumCommResult.DEVICE_NO_CONNECT;
        } else if (!isOnline()) {
            return EnumCommResult.DEVICE_RECONNECTING;
        } else if (!CommManager.isHighPrecisionDevice(CommManager.getGps().deviceType) || CommManager.getGps().deviceType == EnumDeviceType.SYSTEM) {
            return EnumCommResult.DEVICE_NOT_SUPPORT;
        } else if (registCode == null || registCode.length() != 24) {
            return EnumCommResult.REGIST_CODE_LENGTH_ERROR;
        } else {
            try {
                Double.parseDouble(registCode);
            } catch (Exception e) {
                return EnumCommResult.REGIST_CODE_ERROR;
            }

            boolean result = false;
            if (CommManager.isHandheldType(CommManager.getGps().deviceType)) {
                // Handhelds get at most two send attempts; OK is returned on the first success.
                int count = 2;
                while (!result && count > 0) {
                    result = CommManager.getGps().getCommander().sendRegisterCode(registCode);
                    if (result) {
                        return EnumCommResult.OK;
                    }
                    count--;
                }

                if (!result) {
                    return EnumCommResult.REGIST_CODE_ERROR;
                }
            } else if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8
                    || CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U
                    || CommManager.getGps().deviceType == EnumDeviceType.V100
                    || CommManager.getGps().deviceType == EnumDeviceType.V90
                    || CommManager.getGps().deviceType == EnumDeviceType.V90_PLUS
                    || CommManager.getGps().deviceType == EnumDeviceType.A12
                    || CommManager.getGps().deviceType == EnumDeviceType.A20
                    || CommManager.getGps().deviceType == EnumDeviceType.IRTK2
                    || CommManager.getGps().deviceType == EnumDeviceType.IRTK3
            ) {
                // The receiver writes a negative error code into this holder when registration
                // fails; the switch below maps it.
                ValueHolder<Integer> errorCode = new ValueHolder<Integer>(0);
                result = CommManager.getGps().getCommander().registerCode(registCode, errorCode);

                if (result) {
                    // The end date is read once, then re-read up to five more times 200 ms apart,
                    // about one second in all, before DEVICE_NOT_ANSWER is returned. The QBOX8_U
                    // uses its own read command.
                    int maxCount = 5;
                    // 注册状态未确定时等待
                    boolean registStatus=false;
                    if(CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
                        registStatus=CommManager.getGps().getCommander().readWshEndDay();
                    }else {
                        registStatus=CommManager.getGps().getCommander().readEndDay();
                    }
                    while (!registStatus) {
                        if (maxCount <= 0)
                            break;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            CommLogger.logException(e);
                        }
                        maxCount--;
                        // 跟随注册状态而变化
                        if(CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
                            registStatus=CommManager.getGps().getCommander().readWshEndDay();
                        }else {
                            registStatus=CommManager.getGps().getCommander().readEndDay();
                        }
                    }
                    if (!registStatus){
                        return EnumCommResult.DEVICE_NOT_ANSWER;
                    }
                    // Output is suppressed when the device info time is earlier than the latest
                    // ZDA time, and enabled again otherwise.
                    if (CommManager.getDeviceInfo().getTime().before(getGpsDate())) {
                        // 如果时间早于Gps获取的时间，设置suppress output
                        CommManager.getGps().setSuppressOutput(true);
                    } else {
                        CommManager.getGps().setSuppressOutput(false);
                    }
                    return EnumCommResult.OK;
                } else {
                    // Example: -3 and -5 both mean the code does not match this receiver, and any
                    // unlisted code becomes OTHER_ERROR.
                    switch (errorCode.value) {
                        case -5:
                        case -3:
                            return EnumCommResult.REGIST_CODE_NOT_MATCH_ERROR;
                        case -4:
                            return EnumCommResult.REGIST_CODE_ERROR;
                        case -2:
                            return EnumCommResult.REGIST_CODE_LENGTH_ERROR;
                        case -1:
                            return EnumCommResult.DEVICE_NOT_ANSWER;
                        default:
                            return EnumCommResult.OTHER_ERROR;
                    }
                }
            }
        }
        // Reached by high-precision types that are neither handhelds nor in the list above.
        return EnumCommResult.OTHER_ERROR;
    }

    // 是否向电台询问水平气泡数据的标志位
    public boolean isEnableBubble() {
        return enableBubble;
    }

    public void setEnableBubble(boolean enableBubble) {
        this.enableBubble = enableBubble;
    }

    /**
     * Depends only on the Gps object being ready; receiver tilt support is checked separately by
     * the bubble methods.
     */
    public boolean isSupportBubble() {
        return CommManager.getGps() != null && CommManager.getGps().isReady();
    }

    public boolean isSupportSlopeCorrect() {
        if (isConnected()) {
            return CommManager.getDeviceInfo().getReceiverData().hasImu;
        }

        return false;
    }

    /**
     * Within these three methods, a second argument of 1 starts tilt output, 0 stops it and 2 runs
     * calibration. Each call does nothing while offline or without tilt support.
     */
    public void requestBubbleData() {
        if (!isOnline()) return;
        if (CommManager.getDeviceInfo().getReceiverData().hasTilt) CommManager.getGps().getWriter().sendConfig(5, 1, false);
    }

    public void stopBubbleData() {
        if (!isOnline()) return;
        if (CommManager.getDeviceInfo().getReceiverData().hasTilt) CommManager.getGps().getWriter().sendConfig(5, 0, false);
    }

    /**
     * -1 means offline, no tilt support or an exception; only a result of 0 also refreshes the
     * stored calibration date from the receiver.
     */
    public int bubbleCalibrate() {
        if (!isOnline()) return -1;
        int result = -1;
        if (CommManager.getDeviceInfo().getReceiverData().hasTilt) {
            try {
                result = CommManager.getGps().getWriter().sendConfigWithRetry(5, 2, true, 1, 20000);
                if (result == 0) {
                    ValueHolder<Date> date = new ValueHolder<>(new Date());
                    if (CommManager.getGps().getCommander().readDate(date)) CommManager.systemTime = date.value;
                }
            } catch (Exception e) {

            }
        }

        return result;
    }

    public float getAntRadius() {
        return CommManager.getFactorA();
    }

    public float getAntPhaseCenterHeight() {
        return CommManager.getFactorB();
    }

    /**
     * Callers must be connected: this and the QBOX8 commands below use getGps() without a null
     * check.
     */
    public DiffServerInfo wsh_getCorsPref() {
        return CommManager.getGps().getCommander().readDiffServerInfo();
    }

    // Qbox8获取cors列表
    public ArrayList<CorsNode> wsh_getSourcenodes() {
        // Null signals a failed query, so it can be told apart from an empty source table.
        ArrayList<CorsNode> corsNodes = new ArrayList<>();
        if (CommManager.getGps().getCommander().getSourceTable(corsNodes)) return corsNodes;
        else return null;
    }

    /**
     * Returns whether the read succeeded; the flag value read into the holder is discarded.
     */
    public boolean getQBOX8_U_GB() {
        return CommManager.getGps().getCommander().readWorkModeFlag(new ValueHolder<Boolean>(false));
    }

    public DataLinKMode getDataLinKMode() {
        return CommManager.getGps().getCommander().getRoverInfo().getDataLinkMode();
    }

    // 开启qbox8u 以及 同时可以设置接入的cors
    public boolean startCorsQBOX8_U(DiffServerInfo info) {
        // A null info skips the server write and only switches the work mode.
        if (info != null) {
            if (!CommManager.getGps().getCommander().writeDiffServerInfo(new ValueHolder<Boolean>(false), info))
                return false;//if failed ,return false
        }

        // The local work mode is set before the command is sent and stays set even if the command
        // fails.
        CommManager.getDeviceInfo().setWorkMode(EnumWorkMode.RoverStation);

        if (!CommManager.getGps().getCommander().setWorkModeVerified(new ValueHolder<Byte>((byte) 1), 1))
            return false;//if failed ,return false

        return true;
    }

    // 停止qbox8u
    public boolean stopCorsQBOX8_U() {
        CommManager.getDeviceInfo().setWorkMode(EnumWorkMode.RoverStation);

        // Work mode byte 0 stops what startCorsQBOX8_U started with byte 1.
        if (!CommManager.getGps().getCommander().sendWorkMode(new ValueHolder<Byte>((byte) 0), 1))
            return false; //if failed ,return false

        return true;
    }

    // 获取qbox8的连接状态
    public EnumConnectStatus getQbox8uConnectStatus() {
        // Kept up to date by the signal polling and reset to NO_CONNECT in disconnect.
        return CommManager.box8ConnectStatus;
    }

    // qbox8设置cors
    public boolean setCorsQBOX8_U(DiffServerInfo info) {
        // A null info counts as success with nothing sent.
        if (info != null) {
            if (!CommManager.getGps().getCommander().writeDiffServerInfo(new ValueHolder<Boolean>(false), info))
                return false;//if failed ,return false
        }

        return true;
    }

    public boolean setSwNoUpdateConnectStatus(int i) {
        // The int is narrowed to a byte, so values outside -128..127 wrap; for example, 256 is
        // sent as 0.
        if (!CommManager.getGps().getCommander().setWorkModeNoCheck(new ValueHolder<Byte>((byte) i), 0))
            return false;  //if failed return false

        return true;
    }

    // GGA状态
    public EnumGGAStatus getDeviceGGAStatus() {
        return CommManager.getGps().getCommander().readGgaStatus();
    }

    // 设置GGA
    public boolean setDeviceGGA(byte value) {
        // The byte is passed to the receiver as is; the result only reports whether the command
        // succeeded.
        if (!CommManager.getGps().getCommander().setGgaEnabled(value))
            return false; // if false,return false

        return true;
    }

    // Qbox8登录账户
    public boolean login(UserInfo info) {
        // Forwards the user to the receiver and reports only success or failure.
        if (!CommManager.getGps().getCommander().registerUser(info))
            return false;//if failed ,return false

        return true;
    }

    // Qbox8 开始上传轨迹
    public boolean upLoadTrack(int internal) {
        // The interval is forwarded unchecked.
        if (!CommManager.getGps().getCommander().upLoadTrack(internal))
            return false;//if failed ,return false

        return true;
    }

    // Qbox8添加用户
    public boolean addUser(UserInfo info) {
        if (!CommManager.getGps().getCommander().addUser(info))
            return false;//if failed ,return false

        return true;
    }

    // Qbox8删除用户
    public boolean deleteUser(String username) {
        if (!CommManager.getGps().getCommander().deleteUser(username))
            return false; // if failed ,return false

        return true;
    }

    // Qbox8清除缓存数据
    public boolean cleanCache() {
        if (!CommManager.getGps().getCommander().cleanCache())
            return false;//if failed ,return false

        return true;
    }

    // Qbox8查看用户表
    public ArrayList<UserInfo> getUserList() {
        ArrayList<UserInfo> userList = new ArrayList<>();
        // Null means the query failed, while an empty list means the receiver has no users.
        if (CommManager.getGps().getCommander().listUsers(userList)) return userList;
        else return null;
    }

    // Qbox8查看轨迹管理信息
    public TrackManagerInfo getTrackManagerInfo() {
        // Returns whatever the receiver reports, with no connection check.
        return CommManager.getGps().getCommander().readTrackManagerInfo();
    }
}
