/*
 * Runs each uploader one timer period at a time. The first period goes to the shared
 * PopServerStub, which refuses the batch, and later periods go to Accepting, swapped in through
 * the public mShadowService field. A refused batch leaves its rows in WzDB, and an accepted one
 * deletes the rows that were sent. setUp clears the recorded calls, resets the SDK singletons and
 * opens the database helper the tests fill directly. The ServerConfig sets a 60 s period for logs
 * and locations.
 */
package com.qx.wz.dataservice;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.CloudTestSupport;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.dataservice.dataUploader.WzCloudLogUploader;
import com.qx.wz.dataservice.dataUploader.WzLocationUploader;
import com.qx.wz.dataservice.dataUploader.WzNetworkFlowUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.Track;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.stubs.PopServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.qx.wz.CloudTestSupport.APP_KEY;
import static com.qx.wz.CloudTestSupport.APP_SECRET;
import static com.qx.wz.CloudTestSupport.runTimer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Each uploader sends its batch to the POP stand-in, which refuses it, and keeps the rows; behind
 * the licence check (the public mShadowService seam answering code 0) the sent rows are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    private static final long TRACK = 42L;
    private PopServerStub pop;
    private Context ctx;
    private WzDBHelper db;
    private ServerConfig config;

    @Before
    public void setUp() throws Exception {
        pop = PopServerStub.shared();
        pop.clear();
        CloudTestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        db = WzDBHelper.getInstance(ctx);
        config = new ServerConfig();
        config.setUploadLogSecond(60);
        config.setUploadLocationSecond(60);
    }

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.reset();
    }

    /** An accepting server: answers code 0 and counts what it got. */
    private static class Accepting implements ShadowService {
        /**
         * Counts items across every batch, so each further period adds to the total.
         */
        int received;

        private Result ok(List<?> l) {
            received += l.size();
            // A plain new Result is taken as success, so the uploader deletes what it sent.
            return new Result();
        }

        /**
         * Tracks are answered but not counted.
         */
        @Override public Result uploadTrack(Track track) { return new Result(); }
        @Override public Result uploadCloudLogs(List<CloudLog> l) { return ok(l); }
        @Override public Result uploadWaypoints(List<Waypoint> l) { return ok(l); }
        @Override public Result uploadNetworkFlows(List<NetworkFlow> l) { return ok(l); }
    }

    @Test
    public void locationUploaderKeepsRefusedWaypointsAndDeletesAcceptedOnes() throws Exception {
        for (int i = 0; i < 3; i++) {
            Waypoint w = new Waypoint();
            w.setTid(TRACK);
            w.setLat(31 + i);
            db.insertWaypoint(JSON.toJSONString(w));
        }
        // The location uploader reads its ServerConfig from this static field, unlike the others
        // that take it in the constructor. reset clears it again.
        BaseDataUploader.mServerConfig = config;
        WzLocationUploader u = new WzLocationUploader(ctx, APP_KEY, APP_SECRET, TRACK, "dev-1", WzSdkType.ANDROID_RTCM_SDK);
        // The thread name matches the uploader class and 60 is the configured period. This first
        // run goes to the refusing server.
        runTimer("WzLocationUploader", 60);
        // Waits up to 5 s for the call to be recorded, and null means it never arrived.
        PopServerStub.Call call = pop.await("uploadWaypoints", 5000);
        assertNotNull(call);
        assertEquals(3, call.args.getJSONArray(0).size());
        // All three rows stay after the refusal, ready for the next period.
        assertEquals(3, db.selectWaypoints(20).size());

        Accepting server = new Accepting();
        // Swapped into the same uploader instance, so the kept rows are sent again unchanged.
        u.mShadowService = server;
        runTimer("WzLocationUploader", 60);
        // The three kept rows go out in one more period and are then deleted.
        assertEquals(3, server.received);
        assertEquals(0, db.selectWaypoints(20).size());
    }

    @Test
    public void cloudLogUploaderKeepsRefusedLogsAndDeletesAcceptedOnes() throws Exception {
        for (int i = 0; i < 2; i++) {
            db.insertCloudLog(JSON.toJSONString(new CloudLog(APP_KEY, "dev-1", TRACK, 1000L + i, "1009", 1, "c" + i, null)));
        }
        WzCloudLogUploader u = new WzCloudLogUploader(ctx, APP_KEY, APP_SECRET, TRACK, "dev-1", WzSdkType.ANDROID_RTCM_SDK, config);
        runTimer("WzCloudLogUploader", 60);
        PopServerStub.Call call = pop.await("uploadCloudLogs", 5000);
        assertNotNull(call);
        assertEquals(2, call.args.getJSONArray(0).size());
        assertEquals(2, db.selectCloudLogs(20).size());

        Accepting server = new Accepting();
        u.mShadowService = server;
        runTimer("WzCloudLogUploader", 60);
        assertEquals(2, server.received);
        assertEquals(0, db.selectCloudLogs(20).size());
    }

    @Test
    public void cloudLogUploaderDeletesARowThatDoesNotParseAndSendsTheRest() throws Exception {
        // A row that won't parse as a CloudLog is deleted rather than sent, and it doesn't stop
        // the valid row from going out.
        db.insertCloudLog("");
        db.insertCloudLog(JSON.toJSONString(new CloudLog(APP_KEY, "dev-1", TRACK, 1000L, "1009", 1, "c", null)));
        WzCloudLogUploader u = new WzCloudLogUploader(ctx, APP_KEY, APP_SECRET, TRACK, "dev-1", WzSdkType.ANDROID_RTCM_SDK, config);
        Accepting server = new Accepting();
        u.mShadowService = server;
        runTimer("WzCloudLogUploader", 60);
        assertEquals(1, server.received);
        assertEquals(0, db.selectCloudLogs(20).size());
    }

    @Test
    public void networkFlowUploaderSendsTotalsPerTypeAndDeletesThemOnceAccepted() throws Exception {
        // Two IN_NTRIP rows of 100 and 50 and one OUT_NTRIP row of 7 become two totals, one per
        // type.
        db.insertNetworkFlow(APP_KEY, "dev-1", TRACK, NetworkFlowType.IN_NTRIP.name(), 100L, null);
        db.insertNetworkFlow(APP_KEY, "dev-1", TRACK, NetworkFlowType.IN_NTRIP.name(), 50L, null);
        db.insertNetworkFlow(APP_KEY, "dev-1", TRACK, NetworkFlowType.OUT_NTRIP.name(), 7L, null);
        WzNetworkFlowUploader u = new WzNetworkFlowUploader(ctx, APP_KEY, APP_SECRET, TRACK, "dev-1", WzSdkType.ANDROID_RTCM_SDK, config);
        runTimer("WzNetworkFlowUploader", 60);
        PopServerStub.Call call = pop.await("uploadNetworkFlows", 5000);
        assertNotNull(call);
        List<NetworkFlow> sent = call.args.getJSONArray(0).toJavaList(NetworkFlow.class);
        assertEquals(2, sent.size());
        // The first total is IN_NTRIP: 100 + 50 = 150.
        assertEquals(150L, sent.get(0).getSize());
        // After the refusal the stored rows remain and still sum to 150.
        assertEquals(150L, db.countFlowSize(TRACK, NetworkFlowType.IN_NTRIP.name()));

        Accepting server = new Accepting();
        u.mShadowService = server;
        runTimer("WzNetworkFlowUploader", 60);
        assertEquals(2, server.received);
        // Once the totals are accepted, the rows behind them are gone.
        assertEquals(0, db.countFlowSize(TRACK, NetworkFlowType.IN_NTRIP.name()));
    }
}
