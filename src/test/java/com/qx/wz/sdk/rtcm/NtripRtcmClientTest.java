/*
 * Runs NtripRtcmClient end to end against a shared PopServerStub that refuses accounts and a local
 * NtripCasterStub the client is pointed at through a system property. Tests check argument
 * validation, the retry and fallback path when no account is granted, how a GGA sentence is stored
 * as a Waypoint, and how queued status cloud logs are released. Statuses reach the listener from
 * client threads, so they go into a copy-on-write list read by polling. tearDown closes a client
 * still set, resets cloud state, stops the caster and clears the property.
 */
package com.qx.wz.sdk.rtcm;

import static com.qx.wz.CloudTestSupport.APP_KEY;
import static com.qx.wz.CloudTestSupport.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.meldara.stubs.NtripCasterStub;
import com.qx.wz.CloudTestSupport;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.stubs.PopServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NtripRtcmClientTest {
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final WzRtcmListener listener = new WzRtcmListener() {
        @Override
        public void onStatusChanaged(int status, String message) {
            statuses.add(status);
        }

        @Override
        public void onRtcmDatachanged(RtcmSnippet rtcmSnippet) {
        }
    };
    private Context ctx;
    private PopServerStub pop;
    private NtripCasterStub caster;
    private NtripRtcmClient client;

    @Before
    public void setUp() throws Exception {
        pop = PopServerStub.shared();
        pop.clear();
        CloudTestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        // Sourcetable line with only the mount point filled in; the property set next sends the
        // client's caster connection to this stub.
        caster = new NtripCasterStub("STR;RTCM32_GGB_1019;;;;;;;;;;;;;;B;N;;\r\n", "rover", "secret").start();
        System.setProperty(WzSdkSwitcher.CASTER_PROPERTY, caster.host() + ":" + caster.port());
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.close();
        }
        CloudTestSupport.reset();
        caster.close();
        System.clearProperty(WzSdkSwitcher.CASTER_PROPERTY);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Builds an NMEA sentence whose checksum is the XOR of every character between $ and *, as two
     * uppercase hex digits; body A (0x41) gives $A*41.
     */
    private static String withChecksum(String body) {
        int x = 0;
        for (char c : body.toCharArray()) {
            x ^= c;
        }
        return "$" + body + String.format("*%02X", x);
    }

    @Test
    public void illegalArgumentsThrowWithTheirStatus() {
        try {
            // An empty app key is refused in the constructor, before any network work.
            new NtripRtcmClient(ctx, "", APP_SECRET, "dev-1", "type", null);
            fail();
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_ILLEGAL_APP_KEY.getCode(), e.getCode());
        }
        client = new NtripRtcmClient(ctx, APP_KEY, APP_SECRET, "dev-1", "type", null);
        try {
            // sendGGA before requestRtcmUpdate is rejected as an initial failure.
            client.sendGGA(31.5, 121.5);
            fail();
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_RTCM_INITIAL_FAILURE.getCode(), e.getCode());
        }
        try {
            client.requestRtcmUpdate(null, 31.5, 121.5, null);
            fail();
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_ILLEGAL_RTCM_LISTENER.getCode(), e.getCode());
        }
    }

    @Test
    public void refusedAccountFailsAndGgaIsStoredAsWaypoint() throws Exception {
        client = new NtripRtcmClient(ctx, APP_KEY, APP_SECRET, "dev-1", "type", null);
        client.requestRtcmUpdate(listener, 31.5, 121.5, null);

        // A refused account must end in the acquire-failure status and still lead to a track
        // upload.
        assertTrue(waitFor(() -> statuses.contains(WzRtcmCode.QXWZ_STATUS_ACQUIRE_NTRIP_USER_FAILURE.getCode())));
        assertTrue(pop.await("uploadTrack", 10_000) != null);
        // Config was refused as well, so the client runs on its built-in config, whose GGA
        // interval is 120.
        assertTrue(client.configFallback);
        assertEquals(120, client.serverConfig.getUserSetGGATime());
        int acquires = 0;
        for (PopServerStub.Call c : pop.calls()) {
            if (c.method.equals("acquireAccount")) {
                acquires++;
            }
        }
        // Six acquireAccount calls show the client retried after each refusal before giving up,
        // and the caster got no request.
        assertEquals(6, acquires);
        assertNull(client.getRtcmAccount());
        assertTrue(caster.requests().isEmpty());

        // The sentence is 31° 30.0000' S and 121° 15.0000' W with fix quality 4 and DGPS age 3.0;
        // the stored waypoint must read -31.5, -121.25, age 3, quality 4.
        client.sendGGA(withChecksum("GPGGA,012345.00,3130.0000,S,12115.0000,W,4,12,0.8,10.0,M,-32.0,M,3.0,0000"));
        WzDBHelper db = WzDBHelper.getInstance(ctx);
        assertTrue(waitFor(() -> !db.selectWaypoints(20).isEmpty()));
        Waypoint w = JSON.parseObject(db.selectWaypoints(20).get(0).getJsonValue(), Waypoint.class);
        assertEquals(-31.5, w.getLat(), 1e-9);
        assertEquals(-121.25, w.getLon(), 1e-9);
        assertEquals(3, w.getDgpsAge());
        assertEquals(4, w.getFixQuality());

        // Status cloud logs wait for an account; once the flag is up they reach the store in order.
        assertTrue(db.selectCloudLogs(20).isEmpty());
        // Raising the flag from the test releases the logs queued so far; at least three must
        // arrive, including RTCM_REQUESTMANYTIME and SAVE_TRACK_FAILURE.
        client.conditionsTrueDo.setFlag(true);
        assertTrue(waitFor(() -> db.selectCloudLogs(20).size() >= 3));
        List<String> names = new ArrayList<>();
        for (CloudLogDO d : db.selectCloudLogs(20)) {
            names.add(JSON.parseObject(d.getJsonValue(), CloudLog.class).getName());
        }
        assertTrue(names.toString(), names.contains(String.valueOf(CloudLogCode.RTCM_REQUESTMANYTIME.getCode())));
        assertTrue(names.toString(), names.contains(String.valueOf(CloudLogCode.SAVE_TRACK_FAILURE.getCode())));

        try {
            // An empty sentence both throws QXWZ_STATUS_ILLEGAL_GGA and reports that code to the
            // listener.
            client.sendGGA("");
            fail();
        } catch (WzException e) {
            assertEquals(WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getCode(), e.getCode());
        }
        assertTrue(statuses.contains(WzRtcmCode.QXWZ_STATUS_ILLEGAL_GGA.getCode()));

        // Once the listener is removed, a network change must not reach it.
        client.removeUpdate(listener);
        statuses.clear();
        client.onNetworkChanged(false);
        assertTrue(statuses.isEmpty());
        // close() must clear accountReady and set state to STATE_CLOSED; client is nulled so
        // tearDown does not close it again.
        client.close();
        assertFalse(client.accountReady);
        assertEquals(client.STATE_CLOSED, client.state);
        client = null;
    }
}
