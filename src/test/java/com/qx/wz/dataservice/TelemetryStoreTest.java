/*
 * Checks that ChipDiffDataManager and GeneralDataManager write locations, cloud logs and network
 * flow into WzDB. The rows are read back straight from WzDBHelper and their JSON is parsed. The
 * SDK singletons are reset before and after each test, so each manager starts on a fresh database.
 */
package com.qx.wz.dataservice;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.CloudTestSupport;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.dataservice.dataManager.GeneralDataManager;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.CloudLog;
import com.qx.wz.pop.rpc.dto.Waypoint;
import com.qx.wz.stubs.PopServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.qx.wz.CloudTestSupport.APP_KEY;
import static com.qx.wz.CloudTestSupport.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class TelemetryStoreTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        PopServerStub.shared();
        CloudTestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.reset();
    }

    private ChipDiffDataManager manager() {
        // Track id 42 is stamped on every row this manager stores, as the checks below read back.
        return ChipDiffDataManager.getChipDiffDataManager(ctx, APP_KEY, APP_SECRET, "dev-1", 42L, WzSdkType.ANDROID_RTCM_SDK);
    }

    @Test
    public void chipDiffDataManagerStoresLocationLogAndFlowInWzDb() {
        ChipDiffDataManager m = manager();
        WzOutLocation loc = new WzOutLocation("gps");
        loc.setLatitude(31.25);
        loc.setLongitude(121.5);
        loc.setTime(1000L);
        Map<String, String> extra = new HashMap<>();
        // The extras hold text, and the stored Waypoint must carry them as the numbers 4 and 12.
        extra.put(WzOutLocation.FIX_QUALITY, "4");
        extra.put(WzOutLocation.SATELLITES_IN_USE, "12");
        loc.setExtraMap(extra);
        m.saveLocation(loc);
        m.saveCloudLog("1009", "connected", 0L);
        m.saveNetworkFlow("dev-1", NetworkFlowType.IN_NTRIP.name(), 512L, null);

        WzDBHelper db = WzDBHelper.getInstance(ctx);
        // Reads up to 20 rows, so exactly one shows that saveLocation stored a single waypoint.
        List<com.qx.wz.dbservice.dbObject.WaypointDO> rows = db.selectWaypoints(20);
        assertEquals(1, rows.size());
        Waypoint w = JSON.parseObject(rows.get(0).getJsonValue(), Waypoint.class);
        assertEquals(42L, w.getTid());
        assertEquals(31.25, w.getLat(), 1e-9);
        assertEquals(4, w.getFixQuality());
        assertEquals(12, w.getSats());
        CloudLog log = JSON.parseObject(db.selectCloudLogs(20).get(0).getJsonValue(), CloudLog.class);
        assertEquals("1009", log.getName());
        assertEquals("connected", log.getContent());
        assertEquals(42L, log.getTid());
        // countFlowSize sums by track and type, which here is the one 512-byte entry.
        assertEquals(512L, db.countFlowSize(42L, NetworkFlowType.IN_NTRIP.name()));
    }

    @Test
    public void closingTheManagerLetsTheNextClientBuildAFreshOne() {
        ChipDiffDataManager first = manager();
        first.closeDataManager();
        // Closing clears the singleton, so the next get builds a new manager instead of returning
        // the closed one.
        assertNotSame(first, manager());
    }

    @Test
    public void generalDataManagerStoresNetworkFlow() {
        GeneralDataManager g = GeneralDataManager.getGeneralDataManager(ctx, APP_KEY, APP_SECRET, "dev-1", 43L, WzSdkType.ANDROID_RTCM_SDK);
        try {
            g.saveNetworkFlow("dev-1", NetworkFlowType.OUT.name(), 64L, null);
            assertEquals(64L, WzDBHelper.getInstance(ctx).countFlowSize(43L, NetworkFlowType.OUT.name()));
        } finally {
            // Closed in finally, so a failing check doesn't leave this manager open for the next
            // test.
            g.closeDataManager();
        }
    }
}
