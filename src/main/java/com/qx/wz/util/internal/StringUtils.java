/*
 * Blankness is judged by Character.isWhitespace, so null, empty and all-whitespace strings all
 * count as blank.
 */
package com.qx.wz.util.internal;

/**
 * String checks used by the data services.
 */
public class StringUtils {

    /**
     * True when the string has at least one character that is not whitespace.
     */
    public static boolean isNotBlank(String str) {
        if (str == null) {
            return false;
        }
        // Stops at the first character that is not whitespace; for "  a" that is index 2. A
        // non-breaking space is not whitespace to Character.isWhitespace, so it counts as content.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
