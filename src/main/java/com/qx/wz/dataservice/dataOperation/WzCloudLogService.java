/*
 * Turns cloud-log entries into CloudLog objects stamped with the app key, device id and track id
 * given at construction, serialises each to JSON with fastjson and passes the string to the
 * inherited mWzDBHelper. The constructors also create an uploader configured with the same
 * identity and, in the second form, a server config. quit only stops that uploader.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzCloudLogUploader;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

public class WzCloudLogService extends BaseDataOperationService {

    private Context mContext;
    private String mDeviceId;
    private String mAppKey;
    private long mTrackId;
    private WzCloudLogUploader mWzCloudLogUploader;

    public WzCloudLogService(Context context, String appKey, String secret, long trackId, String deviceId, WzSdkType wzSdkType) {
        super(context);
        mContext = context;
        mAppKey = appKey;
        mTrackId = trackId;
        mDeviceId = deviceId;
        if (null == mWzCloudLogUploader)
            mWzCloudLogUploader = new WzCloudLogUploader(mContext, mAppKey, secret, trackId, deviceId, wzSdkType);
    }

    public WzCloudLogService(Context context, String appKey, String secret, long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        super(context);
        mContext = context;
        mAppKey = appKey;
        mTrackId = trackId;
        mDeviceId = deviceId;
        if (null == mWzCloudLogUploader) {
            mWzCloudLogUploader = new WzCloudLogUploader(mContext, mAppKey, secret, trackId, deviceId, wzSdkType, serverConfig);
        }
    }

    public void insertCloudLog(String logName, String content, long ntripUserId) {
        // The timestamp is the current time in milliseconds since the epoch, taken when the call
        // is made.
        CloudLog cloudLog = new CloudLog(mAppKey, mDeviceId, mTrackId, new Date().getTime(), logName, 1, content, null);
        String cloudLogJson = JSON.toJSONString(cloudLog);
        mWzDBHelper.insertCloudLog(cloudLogJson);
    }

    public void insertCloudLogWithTime(String logName, String content, long ntripUserId, Date date) {
        // Uses the caller's date instead of the clock, so an entry can carry an earlier event
        // time; a null date throws NullPointerException.
        CloudLog cloudLog = new CloudLog(mAppKey, mDeviceId, mTrackId, date.getTime(), logName, 1, content, null);
        String cloudLogJson = JSON.toJSONString(cloudLog);
        mWzDBHelper.insertCloudLog(cloudLogJson);
    }

    /**
     * Only the uploader is stopped here.
     */
    @Override
    public void quit() {
        if (null != mWzCloudLogUploader) {
            mWzCloudLogUploader.quit();
        }
    }
}
