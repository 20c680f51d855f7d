/*
 * Periodically reports the accumulated network traffic of one track to the shadow service. The
 * task asks the database which tracks have recorded traffic. For the current track it builds one
 * record per traffic type with a positive total. When at least one record exists, it uploads them
 * and then clears the stored traffic rows. Either way, it reposts itself on its handler thread
 * after the config's log-upload interval, and network callbacks from the base class start and
 * cancel that schedule.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.util.internal.Ulog;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WzNetworkFlowUploader extends BaseDataUploader {

    private static final String TAG = "WzNetworkFlowUploader";

    private Handler mHandler;

    private HandlerThread handlerThread;

    private WzNetworkFlowUploadTask mWzNetworkFlowUploadTask;

    /**
     * Copied into each uploaded record together with the app key.
     */
    private String mDeviceId;

    /**
     * Zero makes each run skip reporting and only reschedule.
     */
    private long mTrackId;

    public WzNetworkFlowUploader(final Context context, final String appKey, final String appSecret, long trackId, final String deviceId, final WzSdkType type) {
        super(context, appKey, appSecret, deviceId, type.name());
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new WzNetworkFlowUploadTask();
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public WzNetworkFlowUploader(final Context context, final String appKey, final String appSecret, long trackId, final String deviceId, final WzSdkType type, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        this.mTrackId = trackId;
        this.mDeviceId = deviceId;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new WzNetworkFlowUploadTask();
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    /**
     * Sums the stored traffic for one track and type and appends a record stamped with the current
     * time. A zero or negative total adds nothing, so idle types are not reported.
     */
    private void addNetworkFlow(long trackId, String type, List<NetworkFlow> flowList) {
        long networkFlow = mWzDBHelper.countFlowSize(trackId, type);
        if (networkFlow > 0) {
            flowList.add(new NetworkFlow(mAppKey, mDeviceId, trackId, new Date().getTime(), type, networkFlow, null));
        }
    }

    @Override
    protected void startUpLoader() {
        if (null != mWzNetworkFlowUploadTask) {
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            // Scheduled on uploadLogSecond, the same interval the log uploader uses, not a
            // traffic-specific one.
            mHandler.postDelayed(mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (null != mHandler)
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
    }

    @Override
    public void quit() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }

    public class WzNetworkFlowUploadTask implements Runnable {
        @Override
        public void run() {
            if (0 != mTrackId) {
                try {
                    // Only mTrackId is counted below, but this list is also used for the deletion
                    // after upload.
                    List<Long> trackIds = mWzDBHelper.getDistinctTracksForNetworkFlow();
                    if (null != trackIds && trackIds.size() > 0) {
                        List<NetworkFlow> flowList = new ArrayList<NetworkFlow>();
                        for (long trackId : trackIds) {
                            // This yields up to four records, one for each of IN_NTRIP, OUT_NTRIP,
                            // IN and OUT.
                            if (trackId == mTrackId) {
                                addNetworkFlow(trackId, NetworkFlowType.IN_NTRIP.name(), flowList);
                                addNetworkFlow(trackId, NetworkFlowType.OUT_NTRIP.name(), flowList);
                                addNetworkFlow(trackId, NetworkFlowType.IN.name(), flowList);
                                addNetworkFlow(trackId, NetworkFlowType.OUT.name(), flowList);
                            }
                        }
                        if (null != flowList && flowList.size() > 0) {
                            Result result = mShadowService.uploadNetworkFlows(flowList);
                            Ulog.d(TAG, result.getCode() + "_" + result.getMessage());
                            // Deletion comes after this check, so a failed or rejected upload
                            // leaves every stored row in place for the next run.
                            ApiResultUtil.checkApiResult(result);
                            // Clears traffic rows for every track id returned above, not only
                            // mTrackId. When no record was built, nothing is deleted.
                            for (long trackId : trackIds)
                                mWzDBHelper.deleteFlowsByTrackId(trackId);
                        }
                    }
                } catch (WzException ex) {
                    PopEventBus.debug("report log to server failed. " + ex.getCode() + "-" + ex.getMessage());
                } catch (Exception ex2) {
                    PopEventBus.debug("report device location to server failed.", ex2);
                }
            }
            // Always reposts, whether the run succeeded, failed or had a zero track id.
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            mHandler.postDelayed(mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }
}
