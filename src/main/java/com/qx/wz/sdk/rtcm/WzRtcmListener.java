/*
 * Has two callbacks: one for a status code with its message text, one for each slice of RTCM data
 * received.
 */
package com.qx.wz.sdk.rtcm;

/**
 * Receives WzRtcmCode status codes and RTCM data from NtripRtcmClient.
 */
public interface WzRtcmListener {

    void onStatusChanaged(int status, String message);

    void onRtcmDatachanged(RtcmSnippet rtcmSnippet);
}
