/*
 * Keeps one process-wide instance holding network-flow, cloud-log and location services, all built
 * with the same key, secret, device, track and SDK type, and forwards each save call to the
 * matching service. There is no server-config path, so the location service always exists once the
 * manager is constructed. The getter builds the instance on the first call; closeDataManager quits
 * all three services but does not clear the static instance, so later getter calls return the same
 * manager.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;

public class LocationDataManager implements BaseDataManager {

    private WzLocationService mWzLocationService;
    private WzNetworkFlowService mWzNetworkFlowService;
    private WzCloudLogService mWzCloudLogService;
    private Context mContext;
    private String mAppKey;
    /**
     * Created by the synchronized getter on first use and never reset in this class.
     */
    private static LocationDataManager mLocationDataManager;

    /**
     * Builds the services in the order flow, cloud log, location; trackId is unboxed for the
     * services' long parameter, so a null value throws NullPointerException.
     */
    private LocationDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        mContext = context;
        mAppKey = appKey;
        initWzNetworkFlowService(context, appKey, secret, deviceId, trackId, wzSdkType);
        initWzCloudLogService(context, appKey, secret, deviceId, trackId, wzSdkType);
        initWzLocationService(context, appKey, secret, deviceId, trackId, wzSdkType);
    }

    /**
     * First call wins: once built, the instance is returned and the new arguments are dropped.
     */
    public static synchronized LocationDataManager getLocationDataManager(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mLocationDataManager) {
            mLocationDataManager = new LocationDataManager(context, appKey, secret, deviceId, trackId, wzSdkType);
        }
        return mLocationDataManager;
    }

    /**
     * A location whose extra map is null is dropped by the location service rather than stored.
     */
    public void saveLocation(WzOutLocation location) {
        mWzLocationService.insertLocation(location);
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
        mWzNetworkFlowService.quit();
        mWzCloudLogService.quit();
        // No null check is needed here because the constructor always creates this service.
        mWzLocationService.quit();
    }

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

    /**
     * Lazy creation keyed on the field; returns the existing service if one is already set.
     */
    private WzLocationService initWzLocationService(Context context, String appKey, String secret, String deviceId, Long trackId, WzSdkType wzSdkType) {
        if (null == mWzLocationService) {
            mWzLocationService = new WzLocationService(context, appKey, secret, trackId, deviceId, wzSdkType);
        }
        return mWzLocationService;
    }
}
