/*
 * Records network-flow entries, either from direct calls or from flow events on the PopEventBus,
 * by passing them with the app key and track id from construction to the inherited mWzDBHelper.
 * Each constructor registers the instance on the bus and creates an uploader, with or without a
 * server config. quit stops the uploader and unregisters from the bus, so no events are handled
 * after it.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.dataservice.dataUploader.WzNetworkFlowUploader;
import org.greenrobot.eventbus.Subscribe;
import com.qx.wz.pop.rpc.dto.ServerConfig;

public class WzNetworkFlowService extends BaseDataOperationService {
    private final static String TAG = "WzNetworkFlowService";
    private Context mContext;
    private String mDeviceId;
    private String mAppKey;
    private long mTrackId;
    private WzNetworkFlowUploader mWzNetworkFlowUploader;

    public WzNetworkFlowService(Context context, String appKey, String secret, long trackId, String deviceId, WzSdkType wzSdkType) {
        super(context);
        mContext = context;
        mAppKey = appKey;
        mTrackId = trackId;
        mDeviceId = deviceId;
        PopEventBus.getDefault().register(this);
        if (null == mWzNetworkFlowUploader)
            mWzNetworkFlowUploader = new WzNetworkFlowUploader(mContext, mAppKey, secret, trackId, deviceId, wzSdkType);
    }

    public WzNetworkFlowService(Context context, String appKey, String secret, long trackId, String deviceId, WzSdkType wzSdkType, ServerConfig serverConfig) {
        super(context);
        mContext = context;
        mAppKey = appKey;
        mTrackId = trackId;
        mDeviceId = deviceId;
        PopEventBus.getDefault().register(this);
        if (null == mWzNetworkFlowUploader) {
            mWzNetworkFlowUploader = new WzNetworkFlowUploader(mContext, mAppKey, secret, trackId, deviceId, wzSdkType, serverConfig);
        }
    }

    /**
     * The deviceId argument is stored as given; only the app key and track id come from the
     * fields.
     */
    public void insertNetworkFlow(String deviceId, String category, long flowSize, String extra) {
        mWzDBHelper.insertNetworkFlow(mAppKey, deviceId, mTrackId, category, flowSize, extra);
    }

    @Override
    public void quit() {
        // Unregistering sits inside this check; both constructors always set the uploader, so quit
        // always unregisters.
        if (null != mWzNetworkFlowUploader) {
            mWzNetworkFlowUploader.quit();
            PopEventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // For type 11 the message is the flow type, stored as the category, and the extra is the
        // byte count, stored as the flow size.
        if (event.getType() == MessageEvent.TYPE_NETWORK_FLOW) {
            // The extra is turned into text and then parsed: an extra of 2048 gives "2048" and
            // then 2048L, while a null extra gives "null" and a NumberFormatException. Entries
            // from events use this instance's device id and an empty extra string.
            insertNetworkFlow(mDeviceId, event.getMessage(), Long.valueOf("" + event.getExtra()), "");
        }
    }
}
