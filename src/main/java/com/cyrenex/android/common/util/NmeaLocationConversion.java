/*
 * Converts one NMEA coordinate field at a time; the sign for the hemisphere is left to the caller.
 */
package com.cyrenex.android.common.util;

import android.text.TextUtils;

/**
 * Converts NMEA coordinates to decimal degrees.
 */
public class NmeaLocationConversion {

    /**
     * Turns an NMEA ddmm.mmmm or dddmm.mmmm field into degrees + minutes / 60. The hemisphere is not
     * applied. An empty field gives 0.
     */
    public static double nmeaToDot(String nmea) {
        if (TextUtils.isEmpty(nmea)) {
            return 0;
        }
        double value = Double.parseDouble(nmea);
        // Example: 3113.824 gives 31 degrees and 13.824 minutes, so 31 + 13.824 / 60 = 31.2304.
        // Likewise 12128.422 gives 121 + 28.422 / 60 = 121.4737.
        int degrees = (int) (value / 100);
        return degrees + (value - degrees * 100) / 60.0;
    }
}
