/*
 * Adds no state or behaviour; it only gives NtripSnippet's byte slice a type of its own for RTCM
 * listeners.
 */
package com.qx.wz.sdk.rtcm;

import com.qx.wz.ntrip.NtripSnippet;

/**
 * RTCM bytes handed to a WzRtcmListener: count bytes of buffer starting at offset.
 */
public class RtcmSnippet extends NtripSnippet {

    public RtcmSnippet(byte[] buffer, int offset, int count) {
        super(buffer, offset, count);
    }
}
