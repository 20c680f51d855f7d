/*
 * Keeps one process-wide instance that builds a network-flow service, a cloud-log service and,
 * only when no server config is given, a location service, then forwards each save call to the
 * matching service. Both getters build the instance on the first call and pass the config through
 * to the service constructors; the config-less getter passes null. closeDataManager quits each
 * service and clears the static instance, so the next getter call builds a fresh manager with
 * fresh services.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

public class ChipDiffDataManager implements BaseDataManager { // 管理差分芯片的各种数据服务

    private WzLocationService mWzLocationService;
    private WzNetworkFlowService mWzNetworkFlowService;
    private WzCloudLogService mWzCloudLogService;
    private Context mContext;
    private String mAppKey;
    /**
     * Single shared instance, created by the synchronized getters and reset to null by
     * closeDataManager.
     */
    private static ChipDiffDataManager mChipDiffDataManager;

    /**
     * Services are built in the order flow, cloud log, location; a null serverConfig selects the
     * service constructors without a config. trackId is unboxed when handed to the services' long
     * parameter, so a null trackId throws NullPointerException here.
     */
    private ChipDiffDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        mContext = context;
        mAppKey = appKey;
        initWzNetworkFlowService(context, appKey, secret, deviceId, trackId, wzSdkType, serverConfig);
        initWzCloudLogService(context, appKey, secret, deviceId, trackId, wzSdkType, serverConfig);
        initWzLocationService(context, appKey, secret, deviceId, trackId, wzSdkType, serverConfig);
    }

    /**
     * Only the first call's arguments take effect; while the instance exists, later calls return
     * it unchanged whatever they pass, until closeDataManager clears it.
     */
    public static synchronized ChipDiffDataManager getChipDiffDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mChipDiffDataManager) {
            mChipDiffDataManager = new ChipDiffDataManager(context, appKey, secret, deviceId, trackId, wzSdkType, null);
        }
        return mChipDiffDataManager;
    }

    /**
     * Same first-call-wins rule as the other getter: if the instance was already built without a
     * config, a serverConfig passed here is ignored, and the reverse also holds.
     */
    public static synchronized ChipDiffDataManager getChipDiffDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mChipDiffDataManager) {
            mChipDiffDataManager = new ChipDiffDataManager(context, appKey, secret, deviceId, trackId, wzSdkType, serverConfig);
        }
        return mChipDiffDataManager;
    }

    /**
     * Needs an instance built without a server config, since only then does the location service
     * exist.
     */
    public void saveLocation(WzOutLocation location) {
        mWzLocationService.insertLocation(location);
    }

    @Override
    public void saveCloudLog(String type, String data, long ntripUserId) {
        mWzCloudLogService.insertCloudLog(type, data, ntripUserId);
    }

    /**
     * Stores the log with the caller's timestamp instead of the current time; date must be
     * non-null because the service reads date.getTime().
     */
    public void saveCloudLog(String type, String data, long ntripUserId, Date date) {
        mWzCloudLogService.insertCloudLogWithTime(type, data, ntripUserId, date);
    }

    @Override
    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra) {
        mWzNetworkFlowService.insertNetworkFlow(deviceId, category, flowSize, extra);
    }

    @Override
    public void closeDataManager() {
        mWzNetworkFlowService.quit();
        mWzCloudLogService.quit();
        // the location service is not created when a server config was given
        if (null != mWzLocationService) {
            mWzLocationService.quit();
        }
        // Cleared after the quits so a later getter call does not hand back a manager whose
        // services have already quit.
        mChipDiffDataManager = null;
    }

    /**
     * Builds the flow service only if none exists yet and returns it; the constructor ignores the
     * return value and relies on the field being set.
     */
    private WzNetworkFlowService initWzNetworkFlowService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mWzNetworkFlowService) {
            if (null == serverConfig) {
                mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, secret, trackId, deviceId, wzSdkType);
            } else {
                mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, secret, trackId, deviceId, wzSdkType, serverConfig);
            }
        }
        return mWzNetworkFlowService;
    }

    private WzCloudLogService initWzCloudLogService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        if (null == mWzCloudLogService) {
            if (null == serverConfig) {
                mWzCloudLogService = new WzCloudLogService(context, appKey, secret, trackId, deviceId, wzSdkType);
            } else {
                mWzCloudLogService = new WzCloudLogService(context, appKey, secret, trackId, deviceId, wzSdkType, serverConfig);
            }
        }
        return mWzCloudLogService;
    }

    private WzLocationService initWzLocationService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        // Both conditions must hold: with a non-null serverConfig the field stays null and this
        // returns null.
        if (null == mWzLocationService && null == serverConfig) {
            mWzLocationService = new WzLocationService(context, appKey, secret, trackId, deviceId, wzSdkType);
        }
        return mWzLocationService;
    }
}
