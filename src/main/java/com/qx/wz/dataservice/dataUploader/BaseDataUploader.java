/*
 * Base for the periodic uploaders. Each constructor gets the REST service factory and its shadow
 * service, the shared database helper, and registers the instance for network-change callbacks.
 * The server config is static, so every uploader shares it, and subclasses read their upload
 * intervals from it. Network callbacks drive scheduling through the abstract start and cancel
 * hooks, which subclasses implement on their own handler thread.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;

import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;

public abstract class BaseDataUploader implements NetworkChangedCallback {

    public WzDBHelper mWzDBHelper;

    public ShadowService mShadowService;

    public Context mContext;

    public String mAppKey;

    /**
     * Shared by all instances. The first constructor fills it only while it is null; the second
     * constructor replaces it for every uploader.
     */
    public static ServerConfig mServerConfig;

    private PopApiServiceFactory mApiFactory;

    public BaseDataUploader(final Context context, final String appKey, final String appSecret, final String deviceId, final String sdkType) {
        this.mApiFactory = PopApiServiceFactory.getInstance(Protocol.REST,
                appKey, appSecret, context);
        this.mShadowService = mApiFactory.getShadowService();
        mAppKey = appKey;
        mContext = context;
        mWzDBHelper = WzDBHelper.getInstance(mContext);
        NetworkManager.init(context);
        // Registration happens before the subclass constructor runs. A callback that arrives early
        // reaches the subclass hooks while their handler and task are still null, and those hooks
        // check for that.
        NetworkManager.getIntance().registerCallback(this);
        if (null == mServerConfig) {
            try {
                // Any exception from this request is only printed. The field stays null, so the
                // built-in default below is used.
                mServerConfig = mApiFactory.getServerConfigService().getServerConfig(deviceId, mAppKey, sdkType);
            } catch (WzException ex) {
                ex.printStackTrace();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            if (null == mServerConfig) {
                // 默认配置
                String defaultConfig = "{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,\"slowUploadMinDistance\":100,\"waypointSendTime\":300,\"cloudLogSendTime\":300,\"networkFlowSendTime\":300,\"sendGGASendTime\":5,\"isUploadWaypoint\":true,\"locationUploadMinTime\":10,\"locationUploadMinDistance\":50,\"isUploadCloudLog\":true,\"isUploadNetworkFlow\":true,\"isUploadWarning\":true}";
                // Parsed from a fixed JSON literal. For example, uploadLogSecond 60 and
                // uploadLocationSecond 60 become 60 000 ms delays in the subclasses.
                mServerConfig = JSON.parseObject(defaultConfig, ServerConfig.class);
            }
        }
    }

    public BaseDataUploader(final Context context, final String appKey, final String appSecret, ServerConfig serverConfig) {
        this.mApiFactory = PopApiServiceFactory.getInstance(Protocol.REST,
                appKey, appSecret, context);
        this.mShadowService = mApiFactory.getShadowService();
        mAppKey = appKey;
        mContext = context;
        mWzDBHelper = WzDBHelper.getInstance(mContext);
        NetworkManager.init(context);
        NetworkManager.getIntance().registerCallback(this);
        mServerConfig = serverConfig;
    }

    protected abstract void startUpLoader();

    protected abstract void cancelUpLoader();

    public abstract void quit();

    /**
     * On reconnect the next upload is rescheduled one full interval later rather than run at once.
     * On disconnect only the pending run is removed; a run already executing is not stopped.
     */
    @Override
    public void onNetworkChanged(boolean isNetworkOn) {
        if (isNetworkOn) {
            startUpLoader();
        } else {
            cancelUpLoader();
        }
    }
}
