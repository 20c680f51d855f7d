/*
 * Checks WzOutLocation in two ways. A full Parcel round trip must keep the standard Location
 * fields, the extras bundle, the tech id, the solution flag, the string extra map and the original
 * location. toLocation must copy the fix under a new provider name and stamp the current time when
 * the fix has none.
 */
package com.cyrenex.android.common.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WzOutLocationTest {

    /**
     * Fixes longitude, altitude, speed, bearing and accuracy, so the tests vary only provider,
     * latitude and time.
     */
    private static Location location(String provider, double lat, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        l.setAltitude(12.25);
        l.setTime(time);
        l.setSpeed(1.5f);
        l.setBearing(90f);
        l.setAccuracy(0.02f);
        return l;
    }

    @Test
    public void parcelRoundTripAndToLocation() {
        Location fix = location("rtk", 31.25, 1700000000000L);
        Bundle extras = new Bundle();
        extras.putInt("sats", 18);
        fix.setExtras(extras);
        Map<String, String> extra = new HashMap<>();
        extra.put(WzOutLocation.FIX_QUALITY, "4");
        // The second Location becomes the original fix; its latitude and time differ from the main
        // fix, so the assertions can tell the two apart.
        WzOutLocation out = new WzOutLocation(fix, location("gps", 31.2, 1699999999000L), extra);
        out.setTech(WzLocationTech.INERTIAL.getId());
        out.setSolutionFlag(WzOutLocation.SolutionFlag.FIX);

        Parcel p = Parcel.obtain();
        out.writeToParcel(p, 0);
        // Rewinds to the start, or createFromParcel would read from the end of the written data.
        p.setDataPosition(0);
        WzOutLocation back = WzOutLocation.CREATOR.createFromParcel(p);
        // Recycled only after the copy is built, returning the Parcel to its pool.
        p.recycle();

        assertEquals("rtk", back.getProvider());
        assertEquals(31.25, back.getLatitude(), 0);
        assertEquals(121.5, back.getLongitude(), 0);
        assertEquals(12.25, back.getAltitude(), 0);
        assertEquals(1700000000000L, back.getTime());
        assertEquals(0.02f, back.getAccuracy(), 0);
        assertEquals(18, back.getExtras().getInt("sats"));
        assertEquals(WzLocationTech.INERTIAL.getId(), back.getTech());
        assertEquals(WzOutLocation.SolutionFlag.FIX, back.getSolutionFlag());
        assertEquals("4", back.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals(31.2, back.getOriginalLocation().getLatitude(), 0);
        assertEquals(1699999999000L, back.getOriginalLocation().getTime());

        // toLocation replaces the provider but keeps position, bearing and time.
        Location plain = back.toLocation("wz");
        assertEquals("wz", plain.getProvider());
        assertEquals(31.25, plain.getLatitude(), 0);
        assertEquals(90f, plain.getBearing(), 0);
        assertEquals(1700000000000L, plain.getTime());
    }

    @Test
    public void toLocationStampsAMissingTime() {
        // A time of 0 counts as missing.
        WzOutLocation out = new WzOutLocation(location("rtk", 30, 0));
        // Taken before the call, so any time stamped by toLocation must be at least this value.
        long before = System.currentTimeMillis();
        assertTrue(out.toLocation("wz").getTime() >= before);
        // The one-argument constructor sets no original location.
        assertNull(out.getOriginalLocation());
    }
}
