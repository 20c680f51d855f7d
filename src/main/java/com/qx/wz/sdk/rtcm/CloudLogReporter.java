/*
 * Forwards each cloud-log report to the shared ChipDiffDataManager, joining content and extra into
 * one text and tagging it with the current NTRIP user id. The id starts from the constructor value
 * and can later be replaced with setNtripUserId. The app key, app secret and context never change
 * and serve only to obtain the manager.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.util.internal.CommonUtils;

/**
 * Records one cloud log per report through the telemetry store (ChipDiffDataManager), tagged with
 * the NTRIP user id once an account is known. The uploaders send it with the other cloud logs.
 */
public class CloudLogReporter {
    /**
     * Not final because setNtripUserId replaces it; each report uses the value current at that
     * moment.
     */
    private long ntripUserId;
    private final String appKey;
    private final String appSecret;
    private final Context context;

    public CloudLogReporter(long userId, String appKey, String appSecret, Context context) {
        this.ntripUserId = userId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.context = context;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    /**
     * sdkType must be the exact name of a WzSdkType constant: Enum.valueOf throws
     * IllegalArgumentException for any other name and NullPointerException for null. A null extra
     * saves the content alone; otherwise extra follows on a new line, so "lost" and "code 3" are
     * saved as "lost\ncode 3".
     */
    public void report(String deviceId, String type, String content, String extra, String sdkType) {
        // The manager is a process-wide singleton: a running client's instance (and its track) is
        // reused, a new track id only applies when none exists yet.
        ChipDiffDataManager.getChipDiffDataManager(context.getApplicationContext(), appKey, appSecret,
                deviceId, CommonUtils.generateTrackId(), WzSdkType.valueOf(sdkType))
                .saveCloudLog(type, extra == null ? content : content + "\n" + extra, ntripUserId);
    }
}
