/*
 * Single-constant enum; name() yields the text ANDROID_RTCM_SDK.
 */
package com.cyrenex.android.common.beans;

/**
 * The kind of SDK a track or record comes from; its name is sent to the server as sdkType.
 */
public enum WzSdkType {
    ANDROID_RTCM_SDK
}
