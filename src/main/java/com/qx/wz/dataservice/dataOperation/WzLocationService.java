/*
 * Converts output locations into Waypoint records tagged with the app key, device id and track id
 * from construction, serialises them to JSON with fastjson, and hands the string to the inherited
 * mWzDBHelper. A location is recorded only when it carries an extra map, from which fix quality,
 * satellite counts, dilution, CPU and count fields are read. The constructor also creates an
 * uploader with the same identity; quit stops it.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;
import android.text.TextUtils;

import com.cyrenex.android.common.beans.GpsFixQuality;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzLocationUploader;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.util.internal.DataUtils;
import com.qx.wz.util.internal.StringUtils;

import java.util.Date;

public class WzLocationService extends BaseDataOperationService {
    private Context mContext;
    private String mAppKey;
    private String mDeviceId;
    private WzLocationUploader mWzLocationUploader;
    private long mTrackId;

    public WzLocationService(Context context, String appKey, String secret, long trackId, String deviceId, WzSdkType wzSdkType) {
        super(context);
        mContext = context;
        mAppKey = appKey;
        mTrackId = trackId;
        mDeviceId = deviceId;
        if (null == mWzLocationUploader)
            mWzLocationUploader = new WzLocationUploader(mContext, appKey, secret, trackId, deviceId, wzSdkType);
    }

    /**
     * transformWaypointJson returns null when the extra map is missing, and TextUtils.isEmpty
     * treats null as empty, so such locations are skipped without any error. location itself must
     * be non-null.
     */
    public void insertLocation(WzOutLocation location) {
        String waypointJson = transformWaypointJson(location);
        if (!TextUtils.isEmpty(waypointJson)) {
            mWzDBHelper.insertWaypoint(waypointJson);
        }
    }

    @Override
    public void quit() {
        if (null != mWzLocationUploader) {
            mWzLocationUploader.quit();
        }
    }

    /**
     * Reads each extra by its WzOutLocation key and passes them, together with the location's own
     * time, position, speed and bearing, into a Waypoint along with the current clock time.
     */
    private String transformWaypointJson(WzOutLocation location) {
        if (null != location.getExtraMap()) {
            // Falls back to the invalid fix value when the key is absent or its text is blank.
            int fixQuality = GpsFixQuality.INVALID.toInt();
            String fixQualityText = location.getExtraMap().get(WzOutLocation.FIX_QUALITY);
            if (StringUtils.isNotBlank(fixQualityText)) {
                // Parsed as a base-10 integer: "4" gives 4, but text such as "4.0" throws
                // NumberFormatException, which is not caught here.
                fixQuality = Integer.valueOf(fixQualityText);
            }
            int satellitesInUse = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.SATELLITES_IN_USE));
            int beidouInUse = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.BEIDOU_IN_USE));
            int cn0GreatThan40 = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.CN0_GREAT_THAN_40));
            double horizontalDilution = DataUtils.toDouble(location.getExtraMap().get(WzOutLocation.HORIZONTAL_DILUTION));
            int dgpsAge = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.DGPS_AGE));
            String qualityFlag = location.getExtraMap().get(WzOutLocation.QUALITY_FLAG);
            String errorFlag = location.getExtraMap().get(WzOutLocation.ERROR_FLAG);
            int gnssCpu = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.GNSS_CPU));
            int insCpu = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.INS_CPU));
            int liveCount = DataUtils.toInt(location.getExtraMap().get(WzOutLocation.LIVE_COUNT));
            String accuracyRange = location.getExtraMap().get(WzOutLocation.ACCURACY_RANGE);

            // location.getTime() is the fix time carried by the location, while new
            // Date().getTime() records when this conversion ran.
            Waypoint wayPoint = new Waypoint(mAppKey, mDeviceId, mTrackId, location.getTime(), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing(),
                    new Date().getTime(), fixQuality, satellitesInUse, beidouInUse, cn0GreatThan40, horizontalDilution, dgpsAge,
                    qualityFlag, errorFlag, gnssCpu, insCpu, liveCount, "", accuracyRange, null);
            return JSON.toJSONString(wayPoint);
        }

        return null;
    }
}
