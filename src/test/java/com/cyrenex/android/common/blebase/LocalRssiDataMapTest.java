/*
 * Checks that the RSSI map averages each beacon's most recent samples, leaves weak beacons out of
 * the report and empties itself after reporting.
 */
package com.cyrenex.android.common.blebase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalRssiDataMapTest {

    @Test
    public void averagesRecentSamplesAndDropsWeakBeacons() {
        LocalRssiDataMap map = LocalRssiDataMap.getInstance();
        // Five samples: only the last four are kept.
        map.addDeviceRssi("A", -50.0);
        map.addDeviceRssi("A", -70.0);
        map.addDeviceRssi("A", -80.0);
        map.addDeviceRssi("A", -72.0);
        map.addDeviceRssi("A", -79.0);
        map.addDeviceRssi("B", -95.0);
        // For A, the last four samples give (-70 - 80 - 72 - 79) / 4 = -75.25, reported as -75;
        // the dropped -50 would have raised the average. B's single -95 sample is left out as too
        // weak.
        assertEquals("A#-75", map.getRssiMap());
        // A report empties the collected samples.
        assertEquals("", map.getRssiMap());
    }
}
