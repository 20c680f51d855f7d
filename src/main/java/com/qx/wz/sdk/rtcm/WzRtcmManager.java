/*
 * Declares how to register a listener with a start position, update the position as coordinates or
 * as a ready GGA sentence, read the acquired account, unregister a listener and close.
 */
package com.qx.wz.sdk.rtcm;

import java.util.Map;

/**
 * The RTCM client's public API, implemented by NtripRtcmClient.
 */
public interface WzRtcmManager {

    void requestRtcmUpdate(WzRtcmListener listener, double latitude, double longitude,
                           Map<String, String> extraParams);

    void sendGGA(double validLatitude, double validLongitude);

    void sendGGA(String gga);

    void removeUpdate(WzRtcmListener listener);

    WzRtcmAccount getRtcmAccount();

    void close();
}
