/*
 * Connects an Android app to an NTRIP correction service. The constructor validates its arguments
 * and requestRtcmUpdate then fetches a server config (or a built-in fallback), acquires an NTRIP
 * account, uploads a device track and starts an NtripAlgorithm. After that, GGA positions from
 * sendGGA keep the RTCM stream flowing, and the config throttles how often they are sent. Account
 * work, cloud-log saves, warning reports, location records and RTCM delivery to listeners all run
 * on one private HandlerThread, as Message codes that dispatchMessage routes. Status phases from
 * the algorithm become listener notifications and are also queued as log entries held by
 * conditionsTrueDo until an account is ready, while a network callback repeats or refreshes the
 * setup when connectivity returns.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cyrenex.android.common.beans.AppInfo;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.cyrenex.android.common.util.NmeaLocationConversion;
import com.cyrenex.android.common.util.ObjectPool;
import com.qx.wz.util.WzUtils;
import com.qx.wz.util.internal.AppInfoUtils;
import com.qx.wz.util.internal.Ulog;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.ntrip.NtripAlgorithm;
import com.qx.wz.ntrip.NtripChangedCallback;
import com.qx.wz.ntrip.NtripSnippet;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.NtripAccount;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;
import com.qx.wz.util.internal.CommonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 差分接口实现
 **/
@SuppressWarnings({"StringBufferReplaceableByString", "unused", "UnusedReturnValue"})
public class NtripRtcmClient
        implements
        ConditionsTrueDo.ConditionsTrueListener,
        NetworkChangedCallback, NtripChangedCallback, WzRtcmManager {

    // sdkVersion is stamped into the NTRIP setting and into every uploaded track. ntripHost
    // becomes the switcher's default host only when its config type is 1.
    private final String sdkVersion = "v2.1.1";
    private final String ntripHost = "rtk.ntrip.qxwz.com";
    // The mount point and format are used only when the constructor receives a null setting.
    private final String ntripMountPoint = "RTCM32_GGB_1019";
    private final String ntripFormat = "RTCM3";

    // onRtcmDatachanged multiplies this by 1000 and compares it with milliseconds, so the starting
    // 25000 allows 25,000,000 ms since the last GGA. requestRtcmUpdate replaces it with the
    // server's userSetGGATime once an account exists, which is 120 under the fallback config.
    private long ggaTimeoutSeconds = 125 * 200;

    private WzNtripSetting ntripSetting;
    private String appKey;
    private String deviceId;
    private String deviceType;

    // Generated once per client and shared by the data manager and each track upload.
    private long trackId;

    private HandlerThread handlerThread;
    private Handler handler;
    private Context context;
    NetworkManager networkManager;
    CloudLogReporter cloudLogReporter;
    ChipDiffDataManager chipDiffDataManager;

    // Result of the last GGA handed to the algorithm. While it is false, doSendGga forwards every
    // GGA without throttling.
    private boolean ggaSendSuccess;
    private Map<String, String> extraParams;
    private double latitude, longitude;
    // Set in the finally block of each account attempt and cleared by close. onNetworkChanged acts
    // on regained connectivity only while this is true.
    private boolean requestDone;

    private WzRtcmAccount rtcmAccount;
    PopApiServiceFactory popApiServiceFactory;
    ShadowService shadowService;
    NtripAlgorithm ntripAlgorithm;

    // Written on sendGGA's calling thread and read in the RTCM data callback, hence volatile. The
    // value 0 means no GGA yet, so all RTCM data is dropped until the first GGA arrives.
    volatile long lastGgaTime = 0;
    private long lastGgaSendTime = 0;

    // The most recent listener given to requestRtcmUpdate, kept so onNetworkChanged can repeat
    // that request. The listeners set holds every registered listener.
    WzRtcmListener listener;
    Set<WzRtcmListener> listeners = new CopyOnWriteArraySet<WzRtcmListener>();

    // The numeric order matters because checks such as state < STATE_READY and state <
    // STATE_CONNECTING rely on these values rising along the lifecycle.
    final int STATE_IDLE = 0;
    final int STATE_READY = 1;
    final int STATE_CONNECTING = 2;
    final int STATE_STREAMING = 3;
    final int STATE_GGA_SENT = 4;
    final int STATE_CLOSED = 5;

    volatile int state = STATE_IDLE;

    // Values for Message.what, each routed by dispatchMessage on the handler thread.
    final int MESSAGE_CLOUD_LOG = 1;
    final int MESSAGE_WARNING = 2;
    final int MESSAGE_RTCM_DATA = 3;
    final int MESSAGE_SPARE = 4;
    final int MESSAGE_LOCATION = 5;

    // Mirrors the flag given to conditionsTrueDo. While it is false, status log entries from
    // onStatusChanged are held back.
    boolean accountReady = false;
    ConditionsTrueDo<CloudLogEntry> conditionsTrueDo;
    ServerConfig serverConfig;
    ObjectPool<CloudLogEntry> logEntryPool;
    // True while serverConfig holds the built-in defaults, which makes fetchServerConfig ask the
    // server again.
    boolean configFallback;
    // Set only after the server accepts a track, so repeated calls upload at most one accepted
    // track per client.
    boolean trackUploaded;

    public NtripRtcmClient(Context context, String appKey, String appSecret, String deviceId, String deviceType,
                           WzNtripSetting ntripSetting) {

        // Each failed check notifies listeners and throws WzException. No listeners are registered
        // yet at this point. WzException is thrown undeclared, so it is unchecked, and a client is
        // never returned with an empty key, secret, device id or device type.
        if (TextUtils.isEmpty(appKey)) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getMessage());
        }
        if (TextUtils.isEmpty(appSecret)) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_SECRET.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_SECRET.getMessage());
        }
        if (TextUtils.isEmpty(deviceId)) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_DEVICE_ID.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_DEVICE_ID.getMessage());
        }
        if (TextUtils.isEmpty(deviceType)) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_DEVICE_TYPE.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_DEVICE_TYPE.getMessage());
        }

        if (WzSdkSwitcher.getInstance().getConfigType() == 1) {
            WzSdkSwitcher.getInstance().setDefault_host(ntripHost);
        }

        logEntryPool = new ObjectPool<>();
        cloudLogReporter = new CloudLogReporter(0L, appKey, appSecret, context);
        // READY is the lowest state that requestRtcmUpdate accepts.
        state = STATE_READY;
        conditionsTrueDo = new ConditionsTrueDo<>(this);
        applySetting(ntripSetting);
        // Only the application context is stored. The calls below this line still receive the
        // context passed in.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        trackId = CommonUtils.generateTrackId();
        // This single thread runs the posted account request and every message in posting order,
        // through dispatchMessage.
        handlerThread = new HandlerThread(context.getPackageName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                NtripRtcmClient.this.dispatchMessage(msg);
            }
        };
        NetworkManager.init(context);
        networkManager = NetworkManager.getIntance();
        // Once registered, onNetworkChanged may fire before requestRtcmUpdate is called, but it
        // does nothing until requestDone is set.
        networkManager.registerCallback(this);

        popApiServiceFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, context);
        shadowService = popApiServiceFactory.getShadowService();
        chipDiffDataManager = ChipDiffDataManager.getChipDiffDataManager(context, appKey,
                appSecret, this.deviceId, this.trackId, WzSdkType.ANDROID_RTCM_SDK);
    }

    @Override
    public void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude,
                                  Map<String, String> extraParams) {
        // A null listener throws before anything is stored or registered.
        if (listener == null) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_RTCM_LISTENER.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_RTCM_LISTENER.getMessage());
        }

        this.listener = listener;
        listeners.add(listener);

        if (state < STATE_READY) {
            failWithError(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(),
                    WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getMessage());
        }

        try {
            // The state is set to CONNECTING before the async work, so sendGGA passes its state
            // check as soon as this method returns.
            state = STATE_CONNECTING;
            this.extraParams = extraParams;
            this.latitude = latitude;
            this.longitude = longitude;

            handler.post(new Runnable() {
                // Counts delayed retries. The same Runnable instance re-posts itself, so the count
                // survives between runs.
                int attempts = 0;

                void retryLater() {
                    // With a one-second delay, the network is checked six times (the first run
                    // plus five retries) over about five seconds. After that, NETWORK_UNAVAILABLE
                    // is reported and retrying stops.
                    if (attempts == 5) {
                        notifyListeners(WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode(),
                                WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getMessage());
                    } else {
                        attempts++;
                        handler.postDelayed(this, 1000L);
                    }
                }

                @Override
                public void run() {
                    try {
                        if (!networkManager.isNetworkAvailable()) {
                            retryLater();
                            return;
                        }

                        // The order matters. serverConfig must exist before its userSetGGATime is
                        // read below, and acquiring the account writes the user and password into
                        // ntripSetting before startNtrip builds the algorithm from it.
                        fetchServerConfig();
                        NtripUser user = requestNtripAccount(deviceId, deviceType);
                        // The track upload runs even when no account was obtained.
                        uploadTrack();

                        if (user != null) {
                            cloudLogReporter.setNtripUserId(ntripSetting.getNtripUserId());
                            // conditionsTrueDo receives this flag. While the flag was false,
                            // status log entries from onStatusChanged were held rather than saved.
                            accountReady = true;
                            conditionsTrueDo.setFlag(accountReady);
                            ggaTimeoutSeconds = serverConfig.getUserSetGGATime();
                            startNtrip();
                            // The callback is set after start. It routes RTCM data, status phases,
                            // errors and outgoing GGA back into this client's NtripChangedCallback
                            // methods.
                            ntripAlgorithm.setChangedCallback(NtripRtcmClient.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This is set even when the attempt threw, so a later network change can
                        // retry through onNetworkChanged.
                        requestDone = true;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendGGA(final double validLatitude, final double validLongitude) {
        // A coordinate-only GGA carries no sentence, so sendLocation leaves its quality fields
        // empty.
        doSendGga(validLatitude, validLongitude, null);
    }

    @Override
    public void sendGGA(String gga) {
        if (TextUtils.isEmpty(gga)) {
            failWithError(WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getCode(),
                    WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getMessage());
        }
        String[] parts = gga.split(",");
        // split always returns at least one element. A string with fewer than six fields throws
        // ArrayIndexOutOfBoundsException at the next line.
        if (parts != null && parts.length > 0) {
            // Fields 2 and 4 of an NMEA GGA sentence hold latitude and longitude in
            // degrees-and-minutes form, fields 3 and 5 their hemispheres.
            final double validLatitude = ("S".equals(parts[3]) ? -1 : 1) * NmeaLocationConversion.nmeaToDot(parts[2]);
            final double validLongitude = ("W".equals(parts[5]) ? -1 : 1) * NmeaLocationConversion.nmeaToDot(parts[4]);
            // The raw sentence is passed on so sendLocation can read fix quality, satellites, HDOP
            // and DGPS age from it. For example, "W" in field 5 makes the longitude negative.
            doSendGga(validLatitude, validLongitude, gga);
        }
    }

    void doSendGga(final double validLatitude, final double validLongitude, final String gga) {
        // Only IDLE and READY are rejected, so requestRtcmUpdate must have been called first.
        if (state < STATE_CONNECTING) {
            failWithError(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(),
                    WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getMessage());
        }

        // This is updated on every call, including throttled ones, so RTCM data keeps being
        // forwarded as long as GGA keeps arriving.
        lastGgaTime = System.currentTimeMillis();

        // The check short-circuits: while ggaSendSuccess is false, serverConfig is not read, so
        // early calls work before any config exists. After a successful send, another GGA passes
        // only once sendGGASendTime seconds have elapsed. With the fallback value of 60, a caller
        // sending once per second gets one GGA through per minute.
        if (!ggaSendSuccess || System.currentTimeMillis() - lastGgaSendTime >=
                serverConfig.getSendGGASendTime() * 1000L) {
            state = STATE_STREAMING;
            onStatusChanged(CloudLogCode.RTCM_SENDGGA.getCode(), null);
            lastGgaSendTime = System.currentTimeMillis();

            // Until the algorithm exists, ggaSendSuccess stays false, so every call reaches this
            // block and still records a location.
            if (null != ntripAlgorithm) {
                ntripAlgorithm.sendGga(validLatitude, validLongitude);
                ggaSendSuccess = ntripAlgorithm.getSendGGAStatus();
            }

            Location location = new Location("GGA");
            location.setLatitude(validLatitude);
            location.setLongitude(validLongitude);
            location.setTime(System.currentTimeMillis());
            // Errors from parsing the sentence or posting the location are ignored, so they never
            // break the GGA path.
            try {
                sendLocation(location, gga);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void removeUpdate(WzRtcmListener listener) {
        try {
            listeners.remove(listener);
        } catch (Exception ignore) {
        }
    }

    @Override
    public WzRtcmAccount getRtcmAccount() {
        // This is null until an account has been acquired. Later acquisitions update the same
        // object in place.
        return rtcmAccount;
    }

    @Override
    public void close() {
        // The steps run in order inside one try block, so if one throws, the remaining steps are
        // skipped silently. The state becomes CLOSED, which still passes doSendGga's state check.
        try {
            accountReady = false;
            conditionsTrueDo.setFlag(false);
            state = STATE_CLOSED;
            if (ntripAlgorithm != null) {
                ntripAlgorithm.stop();
            }
            // With the algorithm null, onNetworkChanged would otherwise take its restart branch.
            // Clearing requestDone below keeps regained connectivity from re-requesting an
            // account.
            ntripAlgorithm = null;
            requestDone = false;

            // notifyListeners and dispatchMessage treat a null set as having no listeners, so
            // nothing is delivered after close.
            listeners = null;
            // Drops pending network retries and queued messages so they do not run after close,
            // then ends the handler thread.
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            networkManager.unregisterCallback(this);

            chipDiffDataManager.closeDataManager();
        } catch (Exception ignore) {
        }
    }

    private void startNtrip() {
        // The first call creates and starts the algorithm with the stored position. If an
        // algorithm already exists, the call only sends that position as a GGA.
        if (ntripAlgorithm == null) {
            ntripAlgorithm = new NtripAlgorithm(context, ntripSetting, latitude, longitude);
            ntripAlgorithm.start();
        } else {
            sendGGA(latitude, longitude);
        }
    }

    private NtripUser requestNtripAccount(String deviceId, String deviceType) {
        return acquireNtripAccount(deviceId, deviceType);
    }

    private NtripUser acquireNtripAccount(String deviceId, String deviceType) {
        NtripUser result = null;
        NtripAccount ntripAccount = null;
        // Counts WzException failures. Because the loop runs while this is at most 5, up to six
        // calls are made.
        int numtimes = 0;

        while (numtimes <= 5) {
            try {
                // The SDK service is asked again only when no account is held or the held account
                // has id -1.
                if (null == ntripAccount || ntripAccount.getId() == -1) {
                    NtripAccountResult ntripAccountResult =
                            popApiServiceFactory.getSdkService().acquireAccount(deviceId, deviceType);
                    ApiResultUtil.checkApiResult(ntripAccountResult);
                    ntripAccount = ntripAccountResult.getData();
                }

                // A null payload leaves result null and ends the loop, so requestRtcmUpdate never
                // starts NTRIP.
                if (null != ntripAccount) {
                    result = new NtripUser(ntripAccount.getId(), ntripAccount.getName(), ntripAccount.getPassword());
                    // The setting object is later passed to the NtripAlgorithm constructor in
                    // startNtrip, so the account must be written into it before then.
                    ntripSetting.setUser(ntripAccount.getName());
                    ntripSetting.setPassword(ntripAccount.getPassword());
                    ntripSetting.setNtripUserId(ntripAccount.getId());
                    Ulog.d("NtripAccount",
                            "NAME = " + ntripAccount.getName() + "   PASSWORD = ***" + " ID = " + ntripAccount.getId());
                    storeNtripAccount(result);
                }
                break;
            } catch (WzException e) {
                numtimes++;
                // The user-limit code is logged, reported to listeners, and ends the loop with no
                // further calls.
                if (null != e && e.getCode() == WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode()) {
                    onStatusChanged(CloudLogCode.RTCM_MAX_USER.getCode(), null);
                    notifyListeners(WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode(),
                            WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getMessage());
                    break;
                }
                // Trace: failures raise numtimes to 1 through 5. At 5 the failure is reported, and
                // since 5 <= 5 one more call follows. A sixth failure makes numtimes 6 and returns
                // a null result.
                if (numtimes == 5) {
                    onStatusChanged(CloudLogCode.RTCM_REQUESTMANYTIME.getCode(), null);
                    notifyListeners(WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getCode(),
                            WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getMessage());
                }
            }
        }

        return result;
    }

    private void storeNtripAccount(NtripUser user) {
        if (user != null) {
            // The account object is created once and reused, so a reference obtained from
            // getRtcmAccount reflects later acquisitions.
            if (rtcmAccount == null) {
                rtcmAccount = new WzRtcmAccount();
            }

            rtcmAccount.setWzNtripUserId(user.getId());
            rtcmAccount.setWzNtripUserName(user.getName());
            rtcmAccount.setWzNtripPassword(user.getPassword());
        }
    }

    @Override
    public void onRtcmDatachanged(final NtripSnippet ntripSnippet) {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            // Each incoming snippet's count is recorded as inbound NTRIP flow, including snippets
            // dropped by the freshness check below.
            chipDiffDataManager.saveNetworkFlow(deviceId, NetworkFlowType.IN_NTRIP.name(),
                    ntripSnippet.getCount(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: with userSetGGATime 120, data arriving 121 s after the last GGA is dropped, and
        // the next GGA resumes delivery. Forwarded data reaches listeners on the handler thread,
        // not on the thread that called this method.
        if ((currentTimeMillis - lastGgaTime) <= ggaTimeoutSeconds * 1000L &&
                ntripSnippet != null && handler != null) {
            RtcmSnippet snippet = new RtcmSnippet(ntripSnippet.getBuffer(), ntripSnippet.getOffset(),
                    ntripSnippet.getCount());
            Message message = Message.obtain();
            message.what = MESSAGE_RTCM_DATA;
            message.obj = snippet;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onStatusChanged(final int phase, final String statusDesc) {
        // Four connection phases map to listener codes. Every phase, mapped or not, is also logged
        // below.
        CloudLogCode cloudLogCode = CloudLogCode.getCloudLog(phase);
        switch (cloudLogCode) {
            case NTRIP_ALREADY_CONNECT:
                notifyListeners(WzRtcmCode.QXWZ_STATUS_NTRIP_CONNECTED.getCode(),
                        WzRtcmCode.QXWZ_STATUS_NTRIP_CONNECTED.getMessage());
                break;
            case NTRIP_FINILLY_CLOSE:
                notifyListeners(WzRtcmCode.QXWZ_STATUS_NTRIP_DISCONNECTED.getCode(),
                        WzRtcmCode.QXWZ_STATUS_NTRIP_DISCONNECTED.getMessage()
                );
                break;
            case NTRIP_UNAUTHORIZED:
                notifyListeners(WzRtcmCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED.getCode(),
                        WzRtcmCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED.getMessage()
                );
                break;
            case NTRIP_ICY_200_OK:
                notifyListeners(WzRtcmCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS.getCode(),
                        WzRtcmCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS.getMessage());
                break;

            default:
                break;
        }

        try {
            // Held until an account is ready, then saved on the handler thread with this time.
            CloudLogEntry entry = logEntryPool.get(CloudLogEntry.class);
            // The pooled entry returns to logEntryPool in dispatchMessage once it has been saved,
            // so it must not be kept anywhere else.
            entry.code = phase;
            entry.time = new Date();
            conditionsTrueDo.add(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyListeners(int code, String message) {
        // Runs on the caller's thread. Iterating a CopyOnWriteArraySet walks a snapshot, so a
        // listener may remove itself inside its callback.
        if (listeners != null && !listeners.isEmpty()) {
            if (TextUtils.isEmpty(message)) {
                // An empty message is replaced with the app key and device id so listeners always
                // receive some context.
                message = "appKey:" + appKey + ",deviceId:" + deviceId;
            }
            for (WzRtcmListener listener : listeners) {
                listener.onStatusChanaged(code, message);
            }
        }
    }

    public void failWithError(int code, String message) {
        // Listeners hear the code before the exception reaches the caller.
        notifyListeners(code, message);
        throw new WzException(code, message);
    }

    @Override
    public void onErrorChanged(String errorMessage, WzException e) {
        try {
            // The error is posted rather than reported here, so the cloud report runs on the
            // handler thread under the "android_warning" tag.
            if (handler != null && e != null) {
                Message message = Message.obtain();
                message.what = MESSAGE_WARNING;
                message.obj = e;
                handler.sendMessage(message);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void getGGA(String gga) {
        try {
            // The length of each outgoing GGA sentence is counted as outbound NTRIP flow.
            chipDiffDataManager.saveNetworkFlow(deviceId, NetworkFlowType.OUT_NTRIP.name(),
                    gga.length(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region NetworkCallback

    @Override
    public void onNetworkChanged(boolean available) {
        if (available) {
            // requestDone is false before the first attempt finishes and after close, so regained
            // connectivity does nothing at those times.
            if (requestDone) {
                // No algorithm after a finished attempt means NTRIP was never started. The whole
                // request is then repeated with the last listener, position and extra params, and
                // any exception, such as one from its checks, is swallowed.
                if (ntripAlgorithm == null) {
                    try {
                        requestRtcmUpdate(listener, latitude, longitude, extraParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With NTRIP running, only a failed track upload is retried and a fallback
                    // config replaced. Each of these returns early when there is nothing to do.
                    uploadTrack();
                    fetchServerConfig();
                }
            }
        } else {
            // Loss of network is only reported to listeners. The running algorithm is left alone.
            notifyListeners(WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode(),
                    WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getMessage());
        }
    }

    // endregion NetworkCallback

    synchronized void fetchServerConfig() {
        // Synchronized because both the posted request and onNetworkChanged call it. The server is
        // asked only when there is no config or the current one is the fallback, so a real config,
        // once obtained, is kept for the client's lifetime.
        if (null == serverConfig || configFallback) {
            try {
                serverConfig = popApiServiceFactory.getServerConfigService()
                        .getServerConfig(deviceId, appKey, WzSdkType.ANDROID_RTCM_SDK.name());
            } catch (WzException exception) {
                exception.printStackTrace();
            }
            // 如果没有，采用缺省配置
            // 如果从服务器拿到空，那也采用缺省配置
            if (null == serverConfig) {
                configFallback = true;
                // The rest of the class reads two fallback values: sendGGASendTime 60 throttles
                // GGA in doSendGga, and userSetGGATime 120 becomes the RTCM freshness window.
                serverConfig = JSON.parseObject("{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,\"slowUploadMinDistance\":100,\"waypointSendTime\":300,\"cloudLogSendTime\":300,\"networkFlowSendTime\":300,\"sendGGASendTime\":60,\"isUploadWaypoint\":true,\"locationUploadMinTime\":10,\"locationUploadMinDistance\":50,\"isUploadCloudLog\":true,\"isUploadNetworkFlow\":true,\"isUploadWarning\":true,\"userSetGGATime\":120}",
                        ServerConfig.class);
            } else {
                configFallback = false;
            }
        }
    }

    private void uploadTrack() {
        try {
            // Once a track has been accepted, later calls return at once. A failure leaves the
            // flag false so a later network change can retry.
            if (trackUploaded) {
                return;
            }

            AppInfo appInfo = new AppInfo();
            appInfo.setAppVersionCode(AppInfoUtils.getVersionCode(context));
            appInfo.setAppVersionName(AppInfoUtils.getVersionName(context));
            appInfo.setAppPackageName(AppInfoUtils.getAppPackageName(context));
            appInfo.setPhoneNumber(WzUtils.getPhoneNumber(context));
            appInfo.setImei(WzUtils.getIMEI(context));

            String attachMessage = JSON.toJSONString(appInfo);

            // The track carries this client's trackId, SDK type and version, OS release and device
            // model, with the app info attached as JSON.
            Track track = new Track(appKey, deviceId, trackId, new Date().getTime(),
                    WzSdkType.ANDROID_RTCM_SDK.name(), sdkVersion,
                    "Android", Build.VERSION.RELEASE, Build.MODEL, null, attachMessage);
            Result upload = shadowService.uploadTrack(track);

            // Only a result with code 0 counts as uploaded. A null or nonzero result is logged as
            // SAVE_TRACK_FAILURE through onStatusChanged.
            if (upload != null && upload.getCode() == 0) {
                trackUploaded = true;
            } else {
                this.onStatusChanged(CloudLogCode.SAVE_TRACK_FAILURE.getCode(),
                        CloudLogCode.SAVE_TRACK_FAILURE.getMsg());
                trackUploaded = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueueLogEntry(CloudLogEntry entry) {
        try {
            // Posting keeps the save on the handler thread, where dispatchMessage writes the entry
            // and returns it to the pool.
            if (handler != null && entry != null) {
                Message message = Message.obtain();
                message.what = MESSAGE_CLOUD_LOG;
                message.obj = entry;
                handler.sendMessage(message);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void getParam(Object obj) {
        // The objects conditionsTrueDo holds come from onStatusChanged as CloudLogEntry instances,
        // and this cast relies on that.
        enqueueLogEntry((CloudLogEntry) obj);
    }

    private void applySetting(WzNtripSetting setting) {
        // A null setting gets the default mount point and format. Either way the SDK type and
        // version are written into the setting, so a caller's own setting object is modified.
        if (setting == null) {
            ntripSetting = new WzNtripSetting(ntripMountPoint, ntripFormat);
        } else {
            ntripSetting = setting;
        }
        ntripSetting.setSdkType(WzSdkType.ANDROID_RTCM_SDK.name());
        ntripSetting.setSdkVersion(sdkVersion);
    }

    void sendLocation(Location location, String gga) {
        WzOutLocation wzOutLocation = new WzOutLocation(location);
        // Empty strings are what gets stored when no sentence is given or a field cannot be read.
        String fixQuality = "";
        String satelliteCount = "";
        String hDop = "";
        String dgpsAge = "";
        String qualityFlag = "";

        if (!TextUtils.isEmpty(gga)) {
            // createParser and the cast sit outside the per-field try blocks. If they throw, the
            // exception reaches doSendGga, which ignores it, and no location is recorded.
            GGASentence ggaParser = (GGASentence) SentenceFactory.getInstance().createParser(gga);
            try {
                // Each field has its own try block, so one unreadable field empties only its own
                // value.
                fixQuality = String.valueOf(ggaParser.getFixQuality().toInt());
            } catch (Exception ignore) {
            }
            try {
                satelliteCount = String.valueOf(ggaParser.getSatelliteCount());
            } catch (Exception ignore) {
            }

            try {
                hDop = String.valueOf(ggaParser.getHorizontalDOP());
            } catch (Exception ignore) {
            }
            try {
                // The int cast truncates the DGPS age, so 2.7 becomes 2.
                dgpsAge = String.valueOf((int) ggaParser.getDgpsAge());
            } catch (Exception ignore) {
            }
            try {
                // Holds the same value as fixQuality, stored under the quality flag key.
                qualityFlag = String.valueOf(ggaParser.getFixQuality().toInt());
            } catch (Exception ignore) {
            }
        }

        if (wzOutLocation.getExtraMap() == null) {
            wzOutLocation.setExtraMap(new HashMap<String, String>());
        }
        // Values that a GGA cannot supply are stored as empty strings, and ERROR_FLAG is always
        // "00".
        wzOutLocation.getExtraMap().put(WzOutLocation.FIX_QUALITY, fixQuality);
        wzOutLocation.getExtraMap().put(WzOutLocation.SATELLITES_IN_USE, satelliteCount);
        wzOutLocation.getExtraMap().put(WzOutLocation.BEIDOU_IN_USE, "");
        wzOutLocation.getExtraMap().put(WzOutLocation.CN0_GREAT_THAN_40, "");
        wzOutLocation.getExtraMap().put(WzOutLocation.HORIZONTAL_DILUTION, hDop);
        wzOutLocation.getExtraMap().put(WzOutLocation.DGPS_AGE, dgpsAge);
        wzOutLocation.getExtraMap().put(WzOutLocation.QUALITY_FLAG, qualityFlag);
        wzOutLocation.getExtraMap().put(WzOutLocation.ERROR_FLAG, "00");
        wzOutLocation.getExtraMap().put(WzOutLocation.GNSS_CPU, "");
        wzOutLocation.getExtraMap().put(WzOutLocation.INS_CPU, "");
        wzOutLocation.getExtraMap().put(WzOutLocation.LIVE_COUNT, "");
        wzOutLocation.getExtraMap().put(WzOutLocation.ACCURACY_RANGE, "");
        wzOutLocation.setTech(5);
        // The location is saved later by dispatchMessage on the handler thread.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = MESSAGE_LOCATION;
            msg.obj = wzOutLocation;
            handler.sendMessage(msg);
        }
    }

    void dispatchMessage(Message msg) {
        try {
            switch (msg.what) {
                case MESSAGE_CLOUD_LOG: {
                    if (msg.obj instanceof CloudLogEntry) {
                        CloudLogEntry entry = (CloudLogEntry) msg.obj;

                        // The entry is saved before it is released, so the pool cannot hand it out
                        // again while its code and time are still being read.
                        chipDiffDataManager.saveCloudLog(String.valueOf(entry.code), null,
                                0L, entry.time);
                        logEntryPool.release(entry);
                    }
                }
                break;

                case MESSAGE_WARNING: {
                    if (msg.obj instanceof WzException) {
                        WzException e = (WzException) msg.obj;
                        // Reports the throwable's message for the device under the SDK type name.
                        cloudLogReporter.report(deviceId, "android_warning", WzUtils.getThrowableMsg(e), null, WzSdkType.ANDROID_RTCM_SDK.name());
                    }
                }
                break;

                case MESSAGE_RTCM_DATA:
                    if (msg.obj instanceof RtcmSnippet) {
                        RtcmSnippet snippet = (RtcmSnippet) msg.obj;
                        // Delivered on the handler thread. The null check covers messages still
                        // queued when close cleared the set.
                        if (listeners != null && !listeners.isEmpty()) {
                            for (WzRtcmListener listener : listeners) {
                                listener.onRtcmDatachanged(snippet);
                            }
                        }
                    }
                    break;

                case MESSAGE_LOCATION: {
                    if (msg.obj instanceof WzOutLocation) {
                        WzOutLocation wzOutLocation = (WzOutLocation) msg.obj;
                        chipDiffDataManager.saveLocation(wzOutLocation);
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception ends only this message, so the handler thread keeps processing later
            // messages.
            return;
        }
    }
}
