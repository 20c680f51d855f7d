package com.qx.wz.util.internal;

import android.text.TextUtils;

/**
 * data utils
 */
public class DataUtils {

    /**
     * String to integer
     *
     * @param value the string value
     * @return the integer value
     */
    public static int toInt(String value) {
        // Null, empty, unparsable or out-of-range text gives 0, e.g. " 5" or "2147483648". A real
        // 0 looks the same as a failure.
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * String to double
     *
     * @param value the string value
     * @return the double value
     */
    public static double toDouble(String value) {
        // Unparsable text gives 0. Double.valueOf also accepts forms like "NaN" and surrounding
        // whitespace.
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Double.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * String to float
     *
     * @param value the string value
     * @return the float value
     */
    public static float toFloat(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Float.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * String to long
     *
     * @param value the string value
     * @return the long value
     */
    public static long toLong(String value) {
        // Null, empty, unparsable or out-of-range text gives 0.
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Long.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }
}
