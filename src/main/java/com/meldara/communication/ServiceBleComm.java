/*
 * Runs one BLE receiver link as a bound Android service. init supplies the connection, and open
 * connects, checks the receiver, then starts a watcher thread and a heartbeat. Bytes from the link
 * pass through dataListener into dataAnalyzer, which is given serviceHandler. The handler, on the
 * main looper, stores command replies in fields and forwards stream data and link status to
 * CommManager. Command methods write a request, then poll the matching field once a second until a
 * reply or timeout, so they block their caller; init must run first because these methods use comm
 * unchecked.
 */
package com.meldara.communication;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.FileInfo;
import com.meldara.communication.object.GpsPoint;

import java.util.List;

//服务：监听接口返回数据并通知
@TargetApi(18)
public class ServiceBleComm extends Service {
    /**
     * Written only by handler case 31103; testDevice clears it and then waits for it to become
     * non-null as proof that the receiver answered.
     */
    private ReceiverInfo zhdGpsSetting = null;
    /**
     * init(ZhdGps) replaces this analyzer's result cache, so the updated flags set in the handler
     * land in the device protocol's cache.
     */
    private BleDataAnalyze dataAnalyzer = new BleDataAnalyze();


    public ReceiverInfo getZhdGpsSetting() {
        return zhdGpsSetting;
    }

    public BleDataAnalyze getDataAnalyzer() {
        return dataAnalyzer;
    }

    /**
     * Gives an empty string until the first settings message arrives; it is only used in the log
     * line after a passed check.
     */
    private String getReceiverSerial() {
        if (zhdGpsSetting != null) {
            return zhdGpsSetting.getSerial();
        }
        return "";
    }

    /**
     * Runs on the main looper, so every reply field is written on the main thread while waiting
     * methods poll from other threads. Messages whose what is not HANDLER_WHAT_COMM are ignored;
     * arg1 selects the group, with 311 carrying data and replies and 312 carrying the statuses
     * posted by toldDeviceStatus, and arg2 selects the item.
     */
    private Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != CommConstant.HANDLER_WHAT_COMM) {
                return;
            }
            switch (msg.arg1) {
                //接收机数据
                case 311:
                    switch (msg.arg2) {
                        case 31101: {
                            byte[] data = (byte[]) msg.obj;
                            // Held back, as on SPP, while the receiver's output is suppressed.
                            if (data != null && !CommManager.isOutputHeldBack()) {
                                CommManager.notifyReceived(data);
                            }
                            break;
                        }
                        //静态响应
                        case 31111: {
                            // The cast unboxes msg.obj, so the sender must post a Byte;
                            // startStatic's poll loop returns this value.
                            fcResult = (byte) msg.obj;
                            break;
                        }
                        //刷新文件状态
                        case 31112: {
                            staticFileStatus = (StatusHolder) msg.obj;
                            break;
                        }
                        //接收机设置
                        case 31103: {
                            // Besides storing the settings for testDevice, this passes them to the
                            // device's receiver when CommManager has a device.
                            zhdGpsSetting = (ReceiverInfo) msg.obj;
                            if (CommManager.getGps() != null) {
                                CommManager.getGps().getReceiver().setSettings(zhdGpsSetting);
                            }
                            // A settings message that arrives after an authorization reply of 0 is
                            // the confirmation that writeRegistCode's second wait loop looks for.
                            if (wxResult != null && wxResult == 0x00) {
                                hasVBAfterWx = true;
                            }
                            break;
                        }
                        //删除静态响应
                        case 31113: {
                            fdResult = (byte) msg.obj;
                            break;
                        }
                        //停止静态响应
                        case 31114: {
                            // stopStatic waits for this to become true; a false reply leaves it
                            // waiting until its timeout.
                            fsResult = (boolean) msg.obj;
                            break;
                        }
                        case 31106:
                        case 31107: {
                            // Raw data is forwarded without the output hold-back check used for
                            // case 31101, and the position is marked updated even when data is
                            // null.
                            byte[] data = (byte[]) msg.obj;
                            if (data != null) {
                                CommManager.notifyRawDataReceived(data);
                            }
                            dataAnalyzer.getResult().getGpsPoint().setUpdated(true);
                            break;
                        }
                        case 31109: {
                            // Marks the satellite entry in the analyzer's result cache as fresh;
                            // startMonitorThread clears it again.
                            dataAnalyzer.getResult().getSatellites().setUpdated(true);
                            break;
                        }
                        //授权
                        case 31104: {
                            // writeRegistCode treats 0 as accepted and any other byte as rejected.
                            wxResult = (byte) msg.obj;
                            break;
                        }
                        //静态文件列表
                        case 31115: {
                            // getStaticFilesOnce returns as soon as this is non-null, so even an
                            // empty list ends its wait and the retries.
                            staticFileStatuses = (List<FileInfo>) msg.obj;
                            break;
                        }
                        //接收机文本数据，补齐行尾
                        case 31131: {
                            String data = (String) msg.obj;
                            // Empty text, and any text while output is suppressed, is dropped. Any
                            // other text gets CRLF appended when missing, so listeners always
                            // receive whole lines.
                            if (data != null && data.length() > 0 && !CommManager.isOutputHeldBack()) {
                                // For example, "$GPGGA,..." becomes "$GPGGA,...\r\n". A string
                                // ending in a bare "\n" still gains "\r\n", giving "...\n\r\n".
                                if (!data.endsWith("\r\n")) {
                                    data += "\r\n";
                                }
                                CommManager.notifyNmeaReceived(data);
                            }
                            break;
                        }
                    }
                    break;
                //设备状态
                case 312:
                    switch (msg.arg2) {
                        case 31201://通道更新
                            // Item 31201 sets the connect status directly. open, close and the
                            // watcher post it through toldDeviceStatus.
                            CommManager.setConnectStatus((EnumConnectStatus) msg.obj);
                            break;
                        case 31202: {
                            // The watcher posts a null obj when reconnecting begins and a Boolean
                            // with the outcome when it ends.
                            if (msg.obj == null) {
                                //启动重连流程
                                CommLogger.writeOperatorLog("device ble begin reconnect");
                                CommManager.getGps().notifyReconnectStart();
                                CommManager.setConnectStatus(EnumConnectStatus.RECONNECTING);
                            } else {
                                boolean reconnected = (boolean) msg.obj;
                                // The device's opened flag follows the reconnect outcome before
                                // the status is set, so either outcome leaves the two consistent.
                                CommManager.getGps().setOpened(reconnected);
                                //重新连接成功
                                if (reconnected) {
                                    CommLogger.writeOperatorLog("device ble reconnect success.");
                                    CommManager.setConnectStatus(EnumConnectStatus.CONNECTED);
                                }
                                //重新连接失败
                                else {
                                    CommLogger.writeOperatorLog("device ble reconnect failed.");
                                    CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
                                }
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Posting to the own handler rather than calling CommManager directly applies status changes
     * on the main thread in the order they were posted, whichever thread reports them.
     */
    private void toldDeviceStatus(int what, Object obj) {
        if (serviceHandler != null) {
            serviceHandler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 312, what, obj).sendToTarget();
        }
    }

    /**
     * Reports progress to CommManager's handler under HANDLER_ARG1_DEVICE_MANAGER; while that
     * handler is null the report is dropped.
     */
    private void toldResult(int what, Object obj) {
        if (CommManager.handler != null) {
            CommManager.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, CommConstant.HANDLER_ARG1_DEVICE_MANAGER
                    , what, obj).sendToTarget();
        }
    }

    /**
     * bindAndOpen casts the returned IBinder to this class to get the instance, so the binding
     * only works within the same process.
     */
    public class MyBinder extends Binder {
        public ServiceBleComm getService() {
            return ServiceBleComm.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * One binder per service instance; every bind gets the same object.
     */
    private IBinder binder = new MyBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link watch and the heartbeat end with the link; open() starts them again.
        stopMonitorThread();
        stopHeartbeat();
        // Without init there is no link to release.
        if (comm != null) {
            release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Null until an init call; open, release and every write method dereference it without a
     * check.
     */
    private BleConnection comm = null;

    //取消连接
    private boolean isCancelConnect = false;

    /**
     * The flag is set after the link is cancelled. open and testDevice test it between their
     * steps, so a cancel during open makes open return false with NO_CONNECT.
     */
    public void cancelConnect() {
        CommLogger.writeOperatorLog("device ble cancel connect");
        stopMonitorThread();
        if (comm != null) {
            comm.cancel();
        }
        isCancelConnect = true;
    }

    //根据蓝牙设备创建连接对象
    public void init(BluetoothDevice bluetoothDevice) {
        // Creates a connection owned by this service, with no device given to CommManager,
        // although open later calls CommManager.getGps().
        this.comm = new BleConnection(ServiceBleComm.this, bluetoothDevice);
    }

    /**
     * Drives the device's own BLE link and makes the device CommManager's, so the status and the
     * reconnect handler reach it.
     */
    void init(ZhdGps device) {
        // The cast throws ClassCastException when the device's port is not a BleConnection.
        this.comm = (BleConnection) device.getPort();
        // The analyzer fills the device protocol's cache, which DeviceManager's queries read.
        dataAnalyzer.setResult((StatusCache) device.getProtocol().getMessage());
        CommManager.setGps(device);
    }

    /**
     * These hold the single binding made by bindAndOpen; closeBound needs all three to close and
     * unbind.
     */
    private static Context boundContext = null;
    private static ServiceConnection boundConnection = null;
    private static ServiceBleComm boundService = null;

    /**
     * Binds this service for a Qbox on a BLE link and opens the link through it. Runs off the main
     * thread: the binding and the service's handler both complete on the main looper.
     */
    static boolean bindAndOpen(Context context, ZhdGps device) {
        // A one-element array serves both as the holder the callback fills in and as the lock it
        // notifies, since the anonymous class cannot assign a local.
        final ServiceBleComm[] bound = new ServiceBleComm[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs on the main looper; notifyAll wakes the waiting thread at once instead of
                // at its next 100 ms check.
                synchronized (bound) {
                    bound[0] = ((MyBinder) service).getService();
                    bound.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // If binding fails there is nothing to unbind, so it returns straight away.
        if (!context.bindService(new Intent(context, ServiceBleComm.class), connection, Context.BIND_AUTO_CREATE)) {
            return false;
        }
        synchronized (bound) {
            // Waits at most 10 s in 100 ms slices; either a notify or a slice ending re-checks
            // bound[0], and an interrupt is only logged, so the loop keeps going.
            long end = System.currentTimeMillis() + 10000;
            while (bound[0] == null && System.currentTimeMillis() < end) {
                try {
                    bound.wait(100);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }
            }
        }
        // On success the static fields keep the binding for closeBound. On a failed open,
        // boundService is cleared and the binding undone below, so cancelBound and closeBound then
        // do nothing.
        if (bound[0] != null) {
            boundContext = context;
            boundConnection = connection;
            boundService = bound[0];
            boundService.init(device);
            if (boundService.open()) {
                return true;
            }
            boundService = null;
        }
        context.unbindService(connection);
        return false;
    }

    /**
     * Does nothing when no service is bound; the cancel is picked up by open or testDevice at
     * their next check.
     */
    static void cancelBound() {
        if (boundService != null) {
            boundService.cancelConnect();
        }
    }

    /**
     * Closes the bound service's link and unbinds it.
     */
    static void closeBound() {
        // close runs before unbinding so the link is shut while the service instance is still
        // held.
        if (boundService != null) {
            boundService.close();
            boundContext.unbindService(boundConnection);
            boundService = null;
        }
    }

    /**
     * 打开接收机蓝牙连接
     */
    public boolean open() {
        // Clears any earlier cancel so it cannot abort this new open.
        isCancelConnect = false;
        toldDeviceStatus(31201, EnumConnectStatus.CONNECTING);

        //建立蓝牙连接
        if (!comm.open()) {
            CommLogger.writeOperatorLog("device ble bluetooth connect failed");
            toldDeviceStatus(31201, EnumConnectStatus.NO_CONNECT);
            toldResult(CommConstant.HANDLER_ARG2_BLUETOOTH_CONNECT_STATUS, false);
            return false;
        }
        CommLogger.writeOperatorLog("device ble bluetooth connected");
        // Marks the device connected and enables protocol sending through a static flag before the
        // check, since testDevice needs the receiver to answer.
        CommManager.getGps().setConnected(true);
        ZhdGpsProtocol.m_SendEnabled = true;

        //取消连接
        if (isCancelConnect) {
            release();
            toldDeviceStatus(31201, EnumConnectStatus.NO_CONNECT);
            toldResult(CommConstant.HANDLER_ARG2_BLUETOOTH_CONNECT_STATUS, false);
            return false;
        }
        toldResult(CommConstant.HANDLER_ARG2_BLUETOOTH_CONNECT_STATUS, true);

        // Output is held back until the end date is checked.
        CommManager.getGps().setSuppressOutput(true);
        //初始化数据解析类
        startMonitorThread();

        //对设备进行检测
        if (!testDevice()) {
            // Monitoring stops before release so the watcher does not treat the closed link as
            // lost and start reconnecting.
            CommLogger.writeOperatorLog("device ble check failed");
            stopMonitorThread();
            release();
            toldDeviceStatus(31201, EnumConnectStatus.NO_CONNECT);
            return false;
        } else {
            CommLogger.writeOperatorLog(String.format("device ble checked : %s", getReceiverSerial()));
            // As for every receiver, an end date before the receiver's time holds its output back.
            CommManager.getGps().setSuppressOutput(CommManager.getGps().isOverday());

            //检测通过后设置连接状态
            toldDeviceStatus(31201, EnumConnectStatus.CONNECTED);

            //启动心跳线程
            startHeartbeat();

            return true;
        }

    }

    //最后一次接收数据时间(ms)
    private long lastReceiveDataTime;

    /**
     * Each call resets the received flags, sets the data time to now and starts a new watcher
     * thread. A watcher that restarts monitoring breaks out of its own loop, and one that wakes to
     * find a newer watcher started ends, so only one stays alive.
     */
    private void startMonitorThread() {
        //初始化类，监听接口回调
        dataAnalyzer.getResult().getGpsPoint().setUpdated(false);
        dataAnalyzer.getResult().getSatellites().setUpdated(false);
        // The handler is set before start, so any result the analyzer posts reaches
        // serviceHandler.
        dataAnalyzer.setHandler(serviceHandler);
        dataAnalyzer.start();

        //接口注册
        comm.addListener(dataListener);

        //开启监听重连线程
        runReconnect = true;
        // Resetting the time to now keeps the new watcher from releasing at once on a stale time
        // from before a reconnect.
        lastReceiveDataTime = System.currentTimeMillis();
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runReconnect) {
                    try {
                        // Silence is checked every 5 s against a 10 s limit. If the last data came
                        // as the watcher started, the check at about 5 s passes, and the one just
                        // past 10 s releases the link.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        CommLogger.logException(e);
                    }
                    if (!runReconnect || monitorThread != Thread.currentThread()) {
                        break;
                    }

                    //超过10秒未收到数据，重置
                    if (System.currentTimeMillis() - lastReceiveDataTime > 10000) {
                        // A silent link is torn down here; the reconnect branch below then runs
                        // whenever comm reports it is not open.
                        release();
                    }

                    //未连接，尝试重连
                    if (!comm.isOpen()) {
                        // Posts the reconnect start (null obj), which sets RECONNECTING and tells
                        // the device.
                        toldDeviceStatus(31202, null);
                        // At most 5 attempts, stopped early by success or stopMonitorThread. Each
                        // release pauses 2 s, so five failures take over 10 s plus the reconnect
                        // time.
                        int i = 5;
                        while (!comm.isOpen() && i > 0 && runReconnect) {
                            release();
                            comm.reconnect();
                            i--;
                        }
                        //重连成功
                        if (comm.isOpen()) {
                            //开始接收数据
                            if (runReconnect) {
                                toldDeviceStatus(31202, true);
                                // On success a new watcher and listener registration replace this
                                // one; this thread then leaves through the break below.
                                startMonitorThread();
                            }
                        }
                        //重连失败
                        else {
                            // After a failed reconnect no watcher remains; only a new open
                            // restarts monitoring.
                            release();
                            if (runReconnect) {
                                toldDeviceStatus(31202, false);
                            }
                        }
                        break;
                    }
                }
            }
        });
        monitorThread.start();
    }

    /**
     * Identifies the current watcher; an older watcher that sees another thread here ends.
     */
    private Thread monitorThread = null;

    private void stopMonitorThread() {
        // Only clears the flag without interrupting, so a watcher notices up to 5 s later, after
        // its sleep.
        runReconnect = false;
    }

    /**
     * 关闭接收机连接
     */
    public void close() {
        //停止监听接口数据，取消接口注册，关闭接收机连接（或关闭蓝牙设备）
        stopMonitorThread();
        // The heartbeat stops before release so it does not write SV on a closing link.
        stopHeartbeat();
        release();
        CommLogger.writeOperatorLog("device ble disconnected");
        // The device type goes back to UNKNOWN, so it is worked out again on the next connection.
        CommManager.getGps().deviceType = EnumDeviceType.UNKNOWN;
        toldDeviceStatus(31201, EnumConnectStatus.NO_CONNECT);
    }

    //关闭连接
    private void release() {
        // The listener is removed first so no bytes reach the analyzer after it stops. The 2 s
        // pause that follows blocks every caller of release, including onUnbind, close and each
        // reconnect attempt.
        comm.removeListener(dataListener);
        dataAnalyzer.stop();
        comm.close();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    //对蓝牙连接的接收机进行检测，确认手薄可以与接收机通信
    private boolean testDevice() {
        //取消连接
        if (isCancelConnect) {
            // A cancel before the check ends it at once, reported as a configuration failure.
            toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, false);
            return false;
        }
        toldResult(CommConstant.HANDLER_ARG2_READ_FIRM_VERSION_STATUS, true);

        //等待VB指令返回
        zhdGpsSetting = null;
        // Waits up to 10 one-second steps for handler case 31103. For example, settings that
        // arrive after 3.5 s are seen at the fourth check.
        int timeout = 10;
        while (timeout > 0 && zhdGpsSetting == null && !isCancelConnect) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            timeout--;
        }
        if (zhdGpsSetting == null) {
            toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, false);
            return false;
        }
        // The loop above also ends on cancel, possibly with settings already present, so cancel is
        // checked again here.
        if (isCancelConnect) {
            toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, false);
            return false;
        }

        //等待接收机时间有效,年份从1900算
        while (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear) {
            // This wait has no time limit: it ends only when the receiver's year reaches
            // Config.minValidYear or a cancel arrives.
            if (isCancelConnect) {
                toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, false);
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
        }
        if (isCancelConnect) {
            toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, false);
            return false;
        }
        // Both the configuration result and the overall test result are reported as passed.
        toldResult(CommConstant.HANDLER_ARG2_READ_CONFIGURATION_STATUS, true);
        toldResult(CommConstant.HANDLER_ARG2_TEST_RESULT, true);

        return true;
    }

    //心跳线程
    private boolean runHeartbeat = false;
    private Thread threadHeartbeat = null;

    /**
     * Stopping first leaves at most one heartbeat thread that matches threadHeartbeat.
     */
    private void startHeartbeat() {
        stopHeartbeat();
        runHeartbeat = true;
        threadHeartbeat = new Thread(new Runnable() {
            @Override
            public void run() {
                // An earlier heartbeat, woken by the interrupt after a new start, ends here.
                while (runHeartbeat && threadHeartbeat == Thread.currentThread()) {
                    try {
                        Thread.sleep(Config.heartbeatInterval);
                    } catch (InterruptedException e) {
                        CommLogger.logException(e);
                    }
                    // The SV request is skipped while CommManager reports work in progress.
                    if (!CommManager.isWorking()) {
                        writeSV();
                    }
                }
            }
        });
        threadHeartbeat.start();
    }

    private void stopHeartbeat() {
        runHeartbeat = false;
        if (threadHeartbeat != null) {
            // The interrupt cuts short the old thread's sleep, and its loop test then ends it
            // because threadHeartbeat no longer names it.
            threadHeartbeat.interrupt();
            threadHeartbeat = null;
        }
    }


    public void writeSV() {
        if (DeviceManager.getInstance().isOnline()) {
            // The wait state is set before writing so the analyzer knows which reply to expect.
            dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitSVResponse);

            byte[] data = dataAnalyzer.getSvCommand();
            comm.writeBytes(data);
        }
    }


    //授权
    private Byte wxResult = null;
    private Boolean hasVBAfterWx = null;

    /**
     * Both flags are cleared so replies from an earlier attempt do not count. A null command
     * returns false without writing anything.
     */
    public boolean writeRegistCode(String vw) {
        //对设备进行授权操作
        wxResult = null;
        hasVBAfterWx = null;
        byte[] bytes = dataAnalyzer.getWxCommand(vw);
        if (bytes == null) {
            return false;
        }
        dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitWxResponse);
        comm.writeBytes(bytes);
        int timeout = 10;
        boolean result = false;
        // timeout-- >= 0 runs 11 times (10 down to 0), so the first phase waits about 11 s. It
        // succeeds only on a reply byte of 0.
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (wxResult == null) {
                continue;
            }
            result = wxResult == 0;
            break;
        }
        //成功后等待接收机再次返回VB信息，以此判断授权成功
        if (result) {
            result = false;
            timeout = 10;
            // The second phase also waits up to about 11 s, for a settings message that arrives
            // after the accepted reply.
            while (timeout-- >= 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }
                if (hasVBAfterWx != null && hasVBAfterWx) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    //关机
    public byte[] powerOff() {
        // Sends the command 3 times, 100 ms apart, without waiting for any reply, and returns the
        // bytes it sent.
        int times = 3;
        byte[] sndData = dataAnalyzer.getSgCommand();
        while (times-- > 0) {
            comm.writeBytes(sndData);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
        }
        return sndData;
    }

    //开始静态
    private Byte fcResult = null;

    /**
     * Up to 7 one-second checks; returns the reply byte, or null if none arrived.
     */
    public Byte startStatic(String staticName) {
        fcResult = null;
        sendFCCommand(staticName);
        int timeout = 6;
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (fcResult != null) {
                return fcResult;
            }
        }
        return fcResult;
    }

    /**
     * Returns the bytes written so callers can log or inspect them.
     */
    public byte[] sendFCCommand(String fileName) {
        dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitFCResponse);
        byte[] bytes = dataAnalyzer.getFcCommand(fileName);
        comm.writeBytes(bytes);
        return bytes;
    }

    //刷新静态文件状态
    private StatusHolder staticFileStatus = null;

    /**
     * Sends nothing itself; it clears the field and waits up to about 7 s for the next status
     * message from handler case 31112, and returns null if none arrives.
     */
    public StatusHolder refreshStatic() {
        staticFileStatus = null;
        int timeout = 6;
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (staticFileStatus != null) {
                return staticFileStatus;
            }
        }
        return staticFileStatus;
    }

    //删除静态文件
    private Byte fdResult = null;

    /**
     * True only for a reply of 0 within about 11 s. When more than 8 names are given nothing is
     * sent, so this waits the full time and returns false.
     */
    public boolean deleteStaticFile(String[] fileNames) {
        fdResult = null;
        sendFDCommand(fileNames);
        boolean result = false;
        int timeout = 10;
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (fdResult == null) {
                continue;
            }
            result = fdResult == 0;
            break;
        }
        return result;
    }

    public byte[] sendFDCommand(String[] files) {
        // More than 8 names returns null and writes nothing. A null array is passed on to
        // getFdCommand unchanged.
        if (files != null && files.length > 8) {
            return null;
        }
        dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitFDResponse);
        byte[] bytes = dataAnalyzer.getFdCommand(files);
        comm.writeBytes(bytes);
        return bytes;
    }

    //停止静态测量
    private Boolean fsResult = null;

    public boolean stopStatic() {
        // Starts from false rather than null, because the loop below waits only for a true reply,
        // for up to about 7 s.
        fsResult = false;
        sendFSCommand();
        int timeout = 6;
        boolean result = false;
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (fsResult != null && fsResult) {
                result = true;
                break;
            }
        }
        return result;
    }

    public byte[] sendFSCommand() {
        dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitFSResponse);
        byte[] bytes = dataAnalyzer.getFsCommand();
        comm.writeBytes(bytes);
        return bytes;
    }


    //静态文件列表
    private List<FileInfo> staticFileStatuses = null;
    /**
     * Reset to 2 on each getStaticFiles call, allowing up to 3 sends in all.
     */
    private int resendFMTimes = 2;

    /**
     * With no reply, each attempt waits about 11 s, so three attempts block for about 33 s before
     * null is returned.
     */
    public List<FileInfo> getStaticFiles(int page, int number) {
        //返回空时再次发送指令
        resendFMTimes = 2;
        List<FileInfo> result = getStaticFilesOnce(page, number);
        while (result == null && resendFMTimes-- > 0) {
            result = getStaticFilesOnce(page, number);
        }
        return result;
    }

    private List<FileInfo> getStaticFilesOnce(int page, int number) {
        staticFileStatuses = null;
        sendFMCommand(page, number);
        int timeout = 10;
        while (timeout-- >= 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            if (staticFileStatuses != null) {
                return staticFileStatuses;
            }
        }
        return null;
    }

    public byte[] sendFMCommand(int page, int number) {
        dataAnalyzer.setWaitState(BleDataAnalyze.WaitState.WaitFMResponse);
        byte[] bytes = dataAnalyzer.getFmCommand(page, number);
        comm.writeBytes(bytes);
        return bytes;
    }


    //发送差分数据
    public void sendCorsData(final byte[] data) {
        // Null data is ignored. Each call starts its own thread, and the online and positioned
        // checks are made in that thread when it runs.
        if (data == null) {
            return;
        }
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //设备在线，GPS可定位时才发
                if (DeviceManager.getInstance().isOnline() && ((GpsPoint) dataAnalyzer.getResult().getGpsPoint().value).isPositioned()) {
                    comm.writeBytes(data);
                }
            }
        });
        sendThread.start();
    }


    /**
     * Set by startMonitorThread and cleared by stopMonitorThread; the watcher and its reconnect
     * loop stop on it.
     */
    private boolean runReconnect = false;

    //数据监听
    private IDataListener dataListener = new IDataListener() {

        @Override
        public void onReceived(byte[] datas) {
            // Every arrival, whatever its content, resets the silence timer that the watcher
            // checks against its 10 s limit.
            dataAnalyzer.feedBytes(datas);
            lastReceiveDataTime = System.currentTimeMillis();
        }
    };
}
