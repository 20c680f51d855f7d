/*
 * Turns the SDK's callback-driven delivery into calls that a polling loop can make. The listener
 * fills two pieces of shared state: status codes go to status and disconnected under statusLock,
 * and RTCM bytes are appended to received under its own monitor. waitConnected sleeps on
 * statusLock until a status callback wakes it, and read empties received in slices sized by the
 * caller's buffer. start must come first, because while client is null waitConnected returns false
 * and sendGga and stop do nothing.
 */
package com.meldara.communication;

import android.content.Context;

import com.meldara.communication.object.GpsPoint;
import com.qx.wz.exception.WzException;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.sdk.rtcm.NtripRtcmClient;
import com.qx.wz.sdk.rtcm.RtcmSnippet;
import com.qx.wz.sdk.rtcm.WzRtcmCode;
import com.qx.wz.sdk.rtcm.WzRtcmListener;

import java.io.ByteArrayOutputStream;

/**
 * The Qianxun link of NetDiffComm: an adapter over the cloud SDK's NtripRtcmClient. start() asks
 * for RTCM near the current position, waitConnected() waits for the SDK's status, read() drains
 * the RTCM the SDK delivered without blocking (0 = nothing yet, -2 = link lost), sendGga() passes
 * GGA up. The SDK's own account check decides whether any of it runs.
 */
class RtcmClient {
    /**
     * Budget for a whole waitConnected call, counted from its entry; wake-ups on other codes do
     * not restart it.
     */
    private static final long CONNECT_TIMEOUT_MS = 30 * 1000;

    private final Context context;
    private final String host;
    private final int port;
    private final String mountPoint;
    private NtripRtcmClient client;
    /**
     * RTCM bytes not yet taken by read, oldest first.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Object statusLock = new Object();
    private int status = 0;
    /**
     * Set on the NTRIP-disconnected code; nothing in this class clears it.
     */
    private boolean disconnected = false;

    private final WzRtcmListener listener = new WzRtcmListener() {
        @Override
        public void onStatusChanaged(int code, String message) {
            synchronized (statusLock) {
                status = code;
                if (code == WzRtcmCode.QXWZ_STATUS_NTRIP_DISCONNECTED.getCode()) {
                    disconnected = true;
                }
                // Wakes waitConnected so it re-checks the new code now rather than sleeping out
                // its remaining time.
                statusLock.notifyAll();
            }
        }

        @Override
        public void onRtcmDatachanged(RtcmSnippet snippet) {
            synchronized (received) {
                // write copies the bytes, so the snippet's array is not kept after this returns.
                received.write(snippet.getBuffer(), snippet.getOffset(), snippet.getCount());
            }
        }
    };

    public RtcmClient(Context context, String host, int port, String mountPoint) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.mountPoint = mountPoint;
    }

    public boolean start() {
        try {
            // Nothing in the library holds a cloud app key or secret, so the SDK refuses them.
            client = new NtripRtcmClient(context, "", "", DeviceManager.getInstance().getDeviceId(),
                    DeviceManager.getInstance().getDeviceType().name(),
                    new WzNtripSetting(host, port, mountPoint, "RTCM3"));
            GpsPoint point = DeviceManager.getInstance().getPosition();
            // A missing position sends 0 and 0; otherwise both values go through Math.toDegrees,
            // e.g. 0.5236 becomes about 30.0.
            client.requestRtcmUpdate(listener, point == null ? 0 : Math.toDegrees(point.B),
                    point == null ? 0 : Math.toDegrees(point.L), null);
            return true;
        } catch (WzException ex) {
            CommLogger.logError(ex, "RtcmClient -> start");
            client = null;
            return false;
        }
    }

    public boolean waitConnected() {
        if (client == null) {
            return false;
        }
        long start = System.currentTimeMillis();
        synchronized (statusLock) {
            // A success that arrived before this call returns true without waiting.
            while (status != WzRtcmCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS.getCode()) {
                if (status == WzRtcmCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED.getCode()
                        || status == WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getCode()
                        || status == WzRtcmCode.QXWZ_STATUS_NTRIP_USER_MAX.getCode()
                        || status == WzRtcmCode.QXWZ_STATUS_NETWORK_UNAVAILABLE.getCode()) {
                    return false;
                }
                // After a non-final code at 12 000 ms, left is 18 000, so the total wait stays
                // near 30 s.
                long left = CONNECT_TIMEOUT_MS - (System.currentTimeMillis() - start);
                if (left <= 0) {
                    return false;
                }
                try {
                    statusLock.wait(left);
                } catch (InterruptedException ex) {
                    return false;
                }
            }
            return true;
        }
    }

    public void sendGga(String gga) {
        if (client != null) {
            client.sendGGA(gga);
        }
    }

    public int read(byte[] buffer) {
        synchronized (received) {
            // Buffered data is still handed out after a disconnect, so -2 comes only once the
            // buffer is drained.
            if (received.size() == 0) {
                synchronized (statusLock) {
                    return disconnected ? -2 : 0;
                }
            }
            byte[] all = received.toByteArray();
            int n = Math.min(all.length, buffer.length);
            System.arraycopy(all, 0, buffer, 0, n);
            received.reset();
            // Puts back the part that did not fit, e.g. 5000 buffered bytes read into a 4096-byte
            // buffer keeps 904.
            received.write(all, n, all.length - n);
            return n;
        }
    }

    public void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
