package com.cyrenex.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @After
    public void tearDown() {
        Cache.close();
    }

    @Test
    public void threeTiersReadWriteRemoveClear() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(context.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        Cache.supportMultiProcess(context);

        byte[] home = "inhabitant".getBytes();
        byte[] trip = "traveler".getBytes();
        assertTrue(Cache.write("home", 7, home, "d".getBytes(), Cache.INHABITANTS_CACHE));
        assertTrue(Cache.write("trip", trip, Cache.TRAVELERS_CACHE));

        assertArrayEquals(home, Cache.read("home", 7).mData);
        assertArrayEquals("d".getBytes(), Cache.read("home", 7).mDescription);
        assertArrayEquals(trip, Cache.read("trip").mData);
        assertNull(Cache.read("home", 8));
        assertTrue(Cache.getCacheSize() > 0);

        // An often-read inhabitant entry is copied to the permanent cache and is found in both.
        for (int i = 0; i < 20; i++) {
            Cache.read("home", 7);
        }
        assertArrayEquals(new int[] {7, 7}, Cache.hasCategorys("home"));

        assertTrue(Cache.remove("trip", Cache.TRAVELERS_CACHE));
        assertNull(Cache.read("trip"));

        assertTrue(Cache.clear());
        assertNull(Cache.read("home", 7));
        assertNull(Cache.hasCategorys("home"));
    }
}
