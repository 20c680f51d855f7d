/*
 * Only the count bytes from offset in a snippet are valid; a status arrives as an int, with its
 * text in statusDesc.
 */
package com.qx.wz.ntrip;

import com.qx.wz.exception.WzException;

/**
 * What NtripAlgorithm reports: RTCM bytes read from the caster, status codes (CloudLogCode values),
 * run errors, and each GGA line it writes.
 */
public interface NtripChangedCallback {

    void onRtcmDatachanged(NtripSnippet ntripSnippet);

    void onStatusChanged(int status, String statusDesc);

    void onErrorChanged(String errorMessage, WzException e);

    void getGGA(String gga);
}
