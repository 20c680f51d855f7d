/*
 * Exercises the RtcmDatabaseHelper singleton. It stores JSON records per table, queried oldest
 * first up to a limit and deleted by the rows returned. It also stores network traffic rows, which
 * are summed by track and type, counted, listed by track and deleted by track. tearDown closes the
 * singleton and clears its static field by reflection, so each test opens a fresh helper. The last
 * test checks that an upgrade leaves tables empty.
 */
package com.cyrenex.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import com.cyrenex.android.common.db.BaseContract.NetworkTraffics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtcmDatabaseHelperTest {

    @After
    public void tearDown() {
        RtcmDatabaseHelper helper = ReflectionHelpers.getStaticField(RtcmDatabaseHelper.class, "sHelper");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(RtcmDatabaseHelper.class, "sHelper", null);
    }

    @Test
    public void recordsAndTrafficsInsertSelectDelete() {
        Context app = RuntimeEnvironment.getApplication();
        // A ContextWrapper around the application is rejected with IllegalArgumentException, while
        // the application itself is accepted below.
        assertThrows(IllegalArgumentException.class,
                () -> RtcmDatabaseHelper.getInstance(new ContextWrapper(app)));
        RtcmDatabaseHelper db = RtcmDatabaseHelper.getInstance(app);

        db.insertRecord(BaseContract.TABLE_CLOUD_LODS, "{\"n\":1}");
        db.insertRecord(BaseContract.TABLE_CLOUD_LODS, "{\"n\":2}");
        db.insertRecord(BaseContract.TABLE_CLOUD_LODS, "{\"n\":3}");
        db.insertRecord(BaseContract.TABLE_WAY_POINTS, "{\"w\":1}");
        // A limit of 2 returns the two oldest rows in insertion order; the waypoint row lives in
        // another table and is not counted.
        List<Record> first = db.queryRecords(BaseContract.TABLE_CLOUD_LODS, 2);
        assertEquals(2, first.size());
        assertEquals("{\"n\":1}", first.get(0).getJsonValue());
        assertEquals("{\"n\":2}", first.get(1).getJsonValue());
        // Deletes exactly the rows returned, leaving the third record.
        db.deleteRecords(BaseContract.TABLE_CLOUD_LODS, first);
        List<Record> rest = db.queryRecords(BaseContract.TABLE_CLOUD_LODS, 10);
        assertEquals(1, rest.size());
        assertEquals("{\"n\":3}", rest.get(0).getJsonValue());
        assertEquals(1, db.queryRecords(BaseContract.TABLE_WAY_POINTS, 10).size());

        db.insertNetworkTraffics(1, NetworkTraffics.TYPE_HTTP_UPLINK, 100);
        db.insertNetworkTraffics(1, NetworkTraffics.TYPE_HTTP_UPLINK, 50);
        db.insertNetworkTraffics(1, NetworkTraffics.TYPE_SOCKET_DOWNLINK, 9);
        db.insertNetworkTraffics(2, NetworkTraffics.TYPE_HTTP_UPLINK, 7);
        // 100 + 50 = 150 for track 1 uplink; the downlink row and the track 2 row are excluded by
        // type and by track.
        assertEquals(150, db.countNetworkTraffics(1, NetworkTraffics.TYPE_HTTP_UPLINK));
        // A track with no rows sums to 0 rather than failing.
        assertEquals(0, db.countNetworkTraffics(3, NetworkTraffics.TYPE_HTTP_UPLINK));
        // Counts rows, not bytes: four inserts give 4.
        assertEquals(4, db.queryNetworkTrafficsCount());
        // Each track appears once, although track 1 has three rows.
        assertEquals(Arrays.asList(1L, 2L), db.queryNetworkTrafficsTrackIds());
        db.deleteNetworkTraffics(1);
        // Deleting track 1 removes its three rows and leaves track 2's single row.
        assertEquals(1, db.queryNetworkTrafficsCount());
    }

    @Test
    public void upgradeRecreatesEveryTableEmpty() {
        RtcmDatabaseHelper db = RtcmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertRecord(BaseContract.TABLE_CLOUD_EXECPTION, "{\"e\":1}");
        // Calls onUpgrade from version 1 to 2 directly on the live database.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.queryRecords(BaseContract.TABLE_CLOUD_EXECPTION, 10).size());
    }
}
