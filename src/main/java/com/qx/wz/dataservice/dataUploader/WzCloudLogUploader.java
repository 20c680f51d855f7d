/*
 * Periodically sends stored cloud-log rows for one track to the shadow service. A private handler
 * thread runs the upload task, which reads the cloud-log table in batches of up to twenty and
 * keeps only entries whose track id matches. It uploads those entries, deletes each batch, and
 * then reposts itself after the config's log interval. Network callbacks from the base class start
 * or cancel that schedule, and quit stops the thread.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.util.internal.Ulog;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.ApiResultUtil;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class WzCloudLogUploader extends BaseDataUploader {

    private static final String TAG = "WzCloudLogUploader";

    private Handler mHandler;

    private HandlerThread handlerThread;

    /**
     * Zero disables uploading, and the task then only reschedules itself.
     */
    private long mTrackId;

    private WzCloudLogUploaderTask mWzCloudLogUploaderTask;

    /**
     * Maximum number of rows read per batch from the cloud-log table.
     */
    private int NUMBER_TO_UPLOADER = 20;

    public WzCloudLogUploader(final Context context, final String appKey, final String appSecret, long trackId, final String deviceId, final WzSdkType type) {
        super(context, appKey, appSecret, deviceId, type.name());
        this.mTrackId = trackId;
        // All database and network work runs on this looper, so runs of the task never overlap.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzCloudLogUploaderTask = new WzCloudLogUploaderTask();
        // Without network, the first run waits for the base class callback, which schedules it
        // when connectivity returns.
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public WzCloudLogUploader(final Context context, final String appKey, final String appSecret, long trackId, final String deviceId, final WzSdkType type, ServerConfig serverConfig) {
        super(context, appKey, appSecret, serverConfig);
        this.mTrackId = trackId;
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzCloudLogUploaderTask = new WzCloudLogUploaderTask();
        if (NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    @Override
    protected void startUpLoader() {
        if (null != mWzCloudLogUploaderTask) {
            // Removing before posting keeps at most one pending run. With uploadLogSecond 60, the
            // task fires 60 000 ms later.
            mHandler.removeCallbacks(mWzCloudLogUploaderTask);
            mHandler.postDelayed(mWzCloudLogUploaderTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if (null != mHandler)
            mHandler.removeCallbacks(mWzCloudLogUploaderTask);
    }

    @Override
    public void quit() {
        if (null != mHandler) {
            // Drops every pending run and stops the looper. Nothing recreates the thread, so later
            // posts to this handler do not run.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }

    private class WzCloudLogUploaderTask implements Runnable {
        @Override
        public void run() {
            if (0 != mTrackId) {
                try {
                    List<CloudLogDO> lists = mWzDBHelper.selectCloudLogs(NUMBER_TO_UPLOADER);
                    // Repeats until a select returns no rows. If nothing new is written meanwhile,
                    // 45 stored rows take three passes of 20, 20 and 5.
                    while (null != lists && lists.size() > 0) {
                        List<CloudLog> cloudLogList = new ArrayList<CloudLog>();
                        for (int i = 0; i < lists.size(); i++) {
                            CloudLog cloudLog = JSON.parseObject(lists.get(i).getJsonValue(), CloudLog.class);
                            // Rows that fail to parse, or logs of other tracks, are not sent, but
                            // they are deleted with the batch below.
                            if (null != cloudLog && mTrackId == cloudLog.getTid()) {
                                cloudLogList.add(cloudLog);
                            }
                        }
                        if (null != cloudLogList && cloudLogList.size() > 0) {
                            Result result = mShadowService.uploadCloudLogs(cloudLogList);
                            Ulog.d("##", result.getCode() + "_" + result.getMessage());
                            // If the upload or this check throws, the delete below is skipped and
                            // the loop ends in a catch block. The batch then stays stored for the
                            // next run.
                            ApiResultUtil.checkApiResult(result);
                        }
                        // The loop relies on this delete to move past the current rows.
                        mWzDBHelper.deleteCloudLogs(lists);
                        lists = mWzDBHelper.selectCloudLogs(NUMBER_TO_UPLOADER);
                    }
                } catch (WzException ex) {
                    PopEventBus.debug("report log to server failed. " + ex.getCode() + "-" + ex.getMessage());
                } catch (Exception ex2) {
                    PopEventBus.debug("report log to server failed.", ex2);
                }
            }
            // Reached after success, failure or a zero track id alike, so the task repeats until
            // quit or a network loss removes it.
            mHandler.removeCallbacks(mWzCloudLogUploaderTask);
            mHandler.postDelayed(mWzCloudLogUploaderTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

}
