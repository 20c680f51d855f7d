/*
 * Exercises WzDatabaseHelper alongside WzDBHelper. It covers records per table, network flow by
 * user, track and type, user info keyed by app key and device, SDK status, and id numbering that
 * continues across a reopen. reset closes both singletons and nulls their static fields by
 * reflection. The second test repeats its checks with WzDBHelper opened before and after
 * WzDatabaseHelper, deleting both database files between rounds.
 */
package com.cyrenex.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cyrenex.android.common.vo.UserInfo;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzDatabaseHelperTest {

    @After
    public void tearDown() {
        reset();
    }

    /**
     * Closing alone would leave the closed instances cached in the static fields; nulling them
     * makes the next getInstance build new ones.
     */
    private static void reset() {
        WzDatabaseHelper helper = ReflectionHelpers.getStaticField(WzDatabaseHelper.class, "mHelper");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(WzDatabaseHelper.class, "mHelper", null);
        WzDBHelper wz = ReflectionHelpers.getStaticField(WzDBHelper.class, "mWzDBHelper");
        if (wz != null) {
            wz.close();
        }
        ReflectionHelpers.setStaticField(WzDBHelper.class, "mWzDBHelper", null);
    }

    @Test
    public void recordsFlowAccountAndStatusInsertSelectDelete() {
        Context context = RuntimeEnvironment.getApplication();
        WzDatabaseHelper db = WzDatabaseHelper.getInstance(context);

        db.insertRecord(WzDatabaseHelper.T_CLOUD_LOG, "{\"n\":1}");
        db.insertRecord(WzDatabaseHelper.T_CLOUD_LOG, "{\"n\":2}");
        List<Record> records = db.selectRecords(WzDatabaseHelper.T_CLOUD_LOG, 10);
        assertEquals(2, records.size());
        // The first record in a fresh database gets id 1.
        assertEquals(1, records.get(0).id);
        assertEquals("{\"n\":2}", records.get(1).getJsonValue());
        db.deleteRecords(WzDatabaseHelper.T_CLOUD_LOG, records);
        assertEquals(0, db.selectRecords(WzDatabaseHelper.T_CLOUD_LOG, 10).size());

        db.insertNetworkFlow(5, 42, "RTCM", 300);
        db.insertNetworkFlow(6, 42, "RTCM", 200);
        db.insertNetworkFlow(7, 43, "GGA", 10);
        // 300 + 200 = 500 for track 42 RTCM across two users; the GGA row belongs to track 43.
        assertEquals(500, db.countNetworkFlow(42, "RTCM"));
        // Two users share track 42 RTCM; the result is 5, the user of the earlier row and also the
        // smaller id.
        assertEquals(5, db.getUserIdFromNetworkFlow(42, "RTCM"));
        // Each track is listed once.
        assertEquals(Arrays.asList(42L, 43L), db.selectNetworkFlowTracks());
        db.deleteNetworkFlow(42);
        assertEquals(0, db.countNetworkFlow(42, "RTCM"));

        // With no user row yet, the result is null rather than an empty object.
        assertNull(db.getUserInfo("app", "dev"));
        // Mind the argument order: the device id comes before the app key here, while getUserInfo
        // and getNtripUserid take the app key first.
        db.insertUserInfo(WzDatabaseHelper.T_USER_INFO, "dev", "app", "user1", "pw", 77, 88, 1);
        // The app key is passed with surrounding spaces and still matches, so the lookup trims it.
        UserInfo user = db.getUserInfo(" app ", "dev");
        assertEquals("user1", user.getUserName());
        assertEquals(77, user.getId());
        // The NTRIP user id 77 comes back as a String.
        assertEquals("77", db.getNtripUserid("app", "dev"));

        db.insertSDKInfo(WzDatabaseHelper.LOCATION_SDK, "on");
        // getSdkInfo then returns the latest status, off.
        db.insertSDKInfo(WzDatabaseHelper.LOCATION_SDK, "off");
        assertEquals("off", db.getSdkInfo(WzDatabaseHelper.LOCATION_SDK).getSdkStatus());

        // Ids come in reserved blocks of 1000: after a reopen, numbering resumes past the block.
        reset();
        db = WzDatabaseHelper.getInstance(context);
        db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{}");
        // The waypoint table had no rows in this test, yet its first row gets 1001, the start of
        // the block after the first.
        assertEquals(1001, db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 1).get(0).id);
    }

    @Test
    public void worksBesideWzDBHelperOpenedBeforeOrAfter() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs the same checks twice: once with WzDBHelper opened first, once with
        // WzDatabaseHelper opened first.
        for (boolean wzDbFirst : new boolean[]{true, false}) {
            if (wzDbFirst) {
                WzDBHelper.getInstance(context);
            }
            WzDatabaseHelper db = WzDatabaseHelper.getInstance(context);
            WzDBHelper wz = WzDBHelper.getInstance(context);
            db.insertRecord(WzDatabaseHelper.T_WAY_POINT, "{}");
            assertEquals(1, db.selectRecords(WzDatabaseHelper.T_WAY_POINT, 10).size());
            // insertWaypoint returns a positive value for a stored row.
            assertTrue(wz.insertWaypoint("{}") > 0);
            assertTrue(wz.selectCloudLogs(10).isEmpty());
            reset();
            // Deleting both files makes the second round start from empty databases, so the size
            // check of 1 holds again.
            context.deleteDatabase("wz.db");
            context.deleteDatabase("wzcommon.db");
        }
    }
}
