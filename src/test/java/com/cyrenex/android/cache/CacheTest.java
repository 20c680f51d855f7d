/*
 * Runs Robolectric tests of the static Cache facade across its tiers. They cover writes with and
 * without a category, reads, promotion after repeated reads, removal, clearing, a failed open and
 * a very large partition. Every test starts from the same faked partition with multi-process
 * support turned on. tearDown closes the caches and restores the default directory, so static
 * state does not carry into the next test.
 */
package com.cyrenex.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers 1<<20 total, free and available blocks. At the 4096-byte block size implied by
        // the 2 TB figure below, that is 4 GiB, so cache sizes derived from the partition are the
        // same on every run.
        ShadowStatFs.registerStats(context.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        Cache.supportMultiProcess(context);
    }

    @After
    public void tearDown() {
        // Closing first releases the open caches; setting the directory back to null undoes
        // setCacheDir("blocker") from closeAfterAFailedInit.
        Cache.close();
        Cache.setCacheDir(null);
    }

    @Test
    public void threeTiersReadWriteRemoveClear() {
        byte[] home = "inhabitant".getBytes();
        byte[] trip = "traveler".getBytes();
        // Category 7 and a description go to the inhabitant tier; the traveler write uses the
        // overload with no category or description.
        assertTrue(Cache.write("home", 7, home, "d".getBytes(), Cache.INHABITANTS_CACHE));
        assertTrue(Cache.write("trip", trip, Cache.TRAVELERS_CACHE));

        assertArrayEquals(home, Cache.read("home", 7).mData);
        assertArrayEquals("d".getBytes(), Cache.read("home", 7).mDescription);
        assertArrayEquals(trip, Cache.read("trip").mData);
        // The same key with another category misses, so the category is part of the lookup.
        assertNull(Cache.read("home", 8));
        assertTrue(Cache.getCacheSize() > 0);

        // An often-read inhabitant entry is copied to the permanent cache and is found in both.
        for (int i = 0; i < 20; i++) {
            Cache.read("home", 7);
        }
        // hasCategorys lists the category once for each tier holding the key, hence 7 twice after
        // promotion.
        assertArrayEquals(new int[] {7, 7}, Cache.hasCategorys("home"));

        assertTrue(Cache.remove("trip", Cache.TRAVELERS_CACHE));
        assertNull(Cache.read("trip"));

        // clear empties every tier, including the promoted copy, and hasCategorys then returns
        // null rather than an empty array.
        assertTrue(Cache.clear());
        assertNull(Cache.read("home", 7));
        assertNull(Cache.hasCategorys("home"));
    }

    @Test
    public void removingAPromotedEntryRemovesEveryCopy() {
        assertTrue(Cache.write("home", 7, "inhabitant".getBytes(), null, Cache.INHABITANTS_CACHE));
        for (int i = 0; i < 20; i++) {
            Cache.read("home", 7);
        }
        // Removing from the inhabitant tier alone must also drop the promoted copy; otherwise the
        // read below would still find the entry.
        assertTrue(Cache.remove("home", 7, Cache.INHABITANTS_CACHE));
        assertNull(Cache.read("home", 7));
    }

    @Test
    public void closeAfterAFailedInit() throws Exception {
        // A file where the cache directory should be makes every cache fail to open.
        assertTrue(new File(context.getCacheDir(), "blocker").createNewFile());
        // Resolved under the app cache dir, where the plain file made above blocks the directory.
        Cache.setCacheDir("blocker");
        // Opening fails, yet read returns null instead of throwing.
        assertNull(Cache.read("home"));
        // close must cope with caches that never opened.
        Cache.close();
    }

    @Test
    public void cachesOpenOnAHugePartition() {
        // 2 TB: the inhabitant share is past the int range before it is capped.
        ShadowStatFs.registerStats(context.getCacheDir(), 500_000_000, 500_000_000, 500_000_000);
        // A successful write shows that the capped size still opens a usable cache.
        assertTrue(Cache.write("home", "inhabitant".getBytes(), Cache.INHABITANTS_CACHE));
        assertArrayEquals("inhabitant".getBytes(), Cache.read("home").mData);
    }
}
