/*
 * Tests one ChocolateCache file directly. Keyed entries, with an optional category and
 * description, are written, read, checked and removed, and they must survive closing and reopening
 * the same path. A second test checks that the heat count raised by reads stops at Byte.MAX_VALUE
 * rather than wrapping.
 */
package com.cyrenex.android.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChocolateCacheTest {

    private String path;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(context.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        path = new File(context.getCacheDir(), "choc/test.cache").getAbsolutePath();
    }

    @Test
    public void openWriteReadRemoveCloseAndReload() {
        // Passes 2 * 1024 * 1024 = 2097152 as the size argument; the reopen below passes the same
        // value.
        ChocolateCache cache = ChocolateCache.open(path, 2 * 1024 * 1024);
        try {
            assertTrue(cache.write("a", 1, "alpha".getBytes(), "desc".getBytes()));
            assertTrue(cache.write("b", "beta".getBytes()));
            assertTrue(cache.write("c", "gamma".getBytes()));
            assertArrayEquals("alpha".getBytes(), cache.read("a", 1).mData);
            assertArrayEquals("desc".getBytes(), cache.read("a", 1).mDescription);
            assertNull(cache.read("a", 2));
            // b was written without a category, yet it is found with category 0, so the overload
            // without a category stores 0.
            assertTrue(cache.hasCache("b", 0));
            assertTrue(cache.remove("b"));
            assertFalse(cache.hasCache("b", 0));
            assertNull(cache.read("b"));
            // A description longer than its 16-bit length field is refused.
            assertFalse(cache.write("long", "v".getBytes(), new byte[Short.MAX_VALUE + 1]));
        } finally {
            cache.close();
        }
        // After close, read returns null rather than throwing, even for an entry that still exists
        // in the file.
        assertNull(cache.read("a", 1));

        // The file keeps what was written: a new instance reads it back, and the removal holds.
        ChocolateCache again = ChocolateCache.open(path, 2 * 1024 * 1024);
        try {
            assertArrayEquals("alpha".getBytes(), again.read("a", 1).mData);
            assertArrayEquals("gamma".getBytes(), again.read("c").mData);
            // The removal was written to the file, not only applied in memory.
            assertNull(again.read("b"));
        } finally {
            again.close();
        }
    }

    @Test
    public void heatCountStopsAtItsMaximum() {
        ChocolateCache cache = ChocolateCache.open(path, 2 * 1024 * 1024);
        try {
            cache.write("hot", "value".getBytes());
            // 200 reads would wrap a byte past 127 more than once; ending at exactly 127 shows
            // that the count saturates.
            byte heat = 0;
            for (int i = 0; i < 200; i++) {
                heat = cache.read("hot").mHeated;
            }
            assertEquals(Byte.MAX_VALUE, heat);
        } finally {
            cache.close();
        }
    }
}
