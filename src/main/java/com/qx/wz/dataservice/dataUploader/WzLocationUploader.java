/*
 * Periodically uploads stored waypoint rows for one track through the shadow service, on its own
 * handler thread. The task reads the waypoint table twenty rows at a time and sends the entries
 * whose track id matches. It then deletes the batch and reposts itself after the config's
 * location-upload interval. The base class starts and cancels that schedule on network changes.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.util.internal.Ulog;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class WzLocationUploader extends BaseDataUploader {

    private static final String TAG = "WzLocationUploader";

    private Handler mHandler;

    private HandlerThread handlerThread;

    private WzLocationUploader.WzLocationUploadTask mWzLocationUploadTask;

    private int NUMBER_TO_UPLOADER = 20;

    /**
     * Zero makes each run skip the upload and only reschedule.
     */
    private long mTrackId;

    public WzLocationUploader(final Context context, final String appKey, final String appSecret, long trackId, final String deviceId, final WzSdkType type) {
        super(context, appKey, appSecret, deviceId, type.name());
        this.mTrackId = trackId;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Uploads run serially on this dedicated looper, off the caller's thread.
        mHandler = new Handler(handlerThread.getLooper());
        mWzLocationUploadTask = new WzLocationUploader.WzLocationUploadTask();
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    @Override
    protected void startUpLoader() {
        if (null != mWzLocationUploadTask) {
            mHandler.removeCallbacks(mWzLocationUploadTask);
            // As in the other uploaders, at most one run is pending. It is timed by
            // uploadLocationSecond; for example, 60 gives a 60 000 ms delay.
            mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (null != mHandler)
            mHandler.removeCallbacks(mWzLocationUploadTask);
    }

    @Override
    public void quit() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }

    public class WzLocationUploadTask implements Runnable {
        @Override
        public void run() {
            if (0 != mTrackId) {
                try {
                    List<WaypointDO> lists = mWzDBHelper.selectWaypoints(NUMBER_TO_UPLOADER);
                    while (null != lists && lists.size() > 0) {
                        List<Waypoint> waypoints = new ArrayList<Waypoint>();
                        for (int i = 0; i < lists.size(); i++) {
                            Waypoint waypoint = JSON.parseObject(lists.get(i).getJsonValue(), Waypoint.class);
                            if ((null != waypoint) && (waypoint.getTid() == mTrackId)) {
                                waypoints.add(waypoint);
                            }
                        }

                        if (null != waypoints && waypoints.size() > 0) {
                            Result result = mShadowService.uploadWaypoints(waypoints);
                            Ulog.d(TAG, result.getCode() + "_" + result.getMessage());
                            // A throw here skips the delete, so the batch is kept and retried on a
                            // later run.
                            ApiResultUtil.checkApiResult(result);
                        }
                        // Removes the whole selected batch, including rows filtered out above, and
                        // the loop relies on this to move on to new rows.
                        mWzDBHelper.deleteWaypoints(lists);
                        lists = mWzDBHelper.selectWaypoints(NUMBER_TO_UPLOADER);
                    }
                } catch (WzException ex) {
                    PopEventBus.debug("report log to server failed. " + ex.getCode() + "-" + ex.getMessage());
                } catch (Exception ex2) {
                    PopEventBus.debug("report device location to server failed.", ex2);
                }
            }
            // Runs on every path, so the task repeats until quit or a network loss removes it.
            mHandler.removeCallbacks(mWzLocationUploadTask);
            mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
        }
    }
}
