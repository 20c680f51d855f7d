/*
 * Keeps one process-wide instance holding a cloud-log service and a network-flow service, with no
 * location service, and forwards each save call to the matching service. The getter builds the
 * instance on the first call only. closeDataManager quits both services but leaves the static
 * instance set, so later getter calls return this same instance.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;

public class GeneralDataManager implements BaseDataManager {

    private WzCloudLogService mWzCloudLogService;
    private WzNetworkFlowService mWzNetworkFlowService;
    private Context mContext;
    private String mAppKey;
    private String mDeviceId;
    private Long mTrackId;
    /**
     * Set once by the getter and not cleared anywhere in this class.
     */
    private static GeneralDataManager mGeneralDataManager;

    /**
     * The flow service is built before the cloud-log service. trackId is unboxed into the
     * services' long parameter, so it must be non-null.
     */
    private GeneralDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        mTrackId = trackId;
        mContext = context;
        mAppKey = appKey;
        mDeviceId = deviceId;
        initWzNetworkFlowService(context, appKey, secret, deviceId, trackId, wzSdkType);
        initWzCloudLogService(context, appKey, secret, deviceId, trackId, wzSdkType);
    }

    /**
     * The arguments of later calls are ignored once the instance exists.
     */
    public static synchronized GeneralDataManager getGeneralDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mGeneralDataManager) {
            mGeneralDataManager = new GeneralDataManager(context, appKey, secret, deviceId, trackId, wzSdkType);
        }
        return mGeneralDataManager;
    }

    @Override
    public void saveCloudLog(String type, String data, long ntripUserId) {
        mWzCloudLogService.insertCloudLog(type, data, ntripUserId);
    }

    @Override
    public void saveNetworkFlow(String deviceId, String category, long flowSize, String extra) {
        mWzNetworkFlowService.insertNetworkFlow(deviceId, category, flowSize, extra);
    }

    @Override
    public void closeDataManager() {
        mWzCloudLogService.quit();
        mWzNetworkFlowService.quit();
    }

    /**
     * Creates the service only while the field is still null; the constructor relies on the field,
     * not on the returned value.
     */
    private WzNetworkFlowService initWzNetworkFlowService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzNetworkFlowService) {
            mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, secret, trackId, deviceId, wzSdkType);
        }
        return mWzNetworkFlowService;
    }

    private WzCloudLogService initWzCloudLogService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzCloudLogService) {
            mWzCloudLogService = new WzCloudLogService(context, appKey, secret, trackId, deviceId, wzSdkType);
        }
        return mWzCloudLogService;
    }
}
