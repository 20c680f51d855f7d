package com.qx.wz.util.internal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Date Utils
 */
public class DateUtils {

    /**
     * Seventeen digits, from year down to milliseconds with no separators, followed by an RFC 822
     * offset such as +0800.
     */
    public static final String DEFAULT_DATE_FORMAT_STR = "yyyyMMddHHmmssSSSZ";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only cloned, never used
     * directly. Locale.US keeps the digits ASCII.
     */
    private static SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat(
            DEFAULT_DATE_FORMAT_STR, Locale.US);

    // -----------------------------------------------------------------------
    /**
     * Format an object into a string using the default pattern and timezone
     *
     * @param date the date to format
     * @return the formatted date
     */
    public static String format(Date date) {
        return format(date, null);
    }

    /**
     * Format an object into a string using the specified pattern
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String format(Date date, String pattern) {
        return format(date, pattern, null, null);
    }

    /**
     * Format an object into a string using timezone specified by the TimeZone and the
     * specified pattern
     *
     * @param date     the date to format
     * @param timeZone the time zone to use, may be <code>null</code>
     * @return the formatted date
     */
    public static String format(Date date, String pattern, TimeZone timeZone) {
        return format(date, pattern, timeZone, null);
    }

    /**
     * A null date gives null. With a null pattern the default format is used and locale is
     * ignored. A null locale uses the default locale, and a null time zone uses the JVM default.
     */
    public static String format(Date date, String pattern, TimeZone timeZone, Locale locale) {
        if (date == null)
            return null;

        SimpleDateFormat df;
        if (pattern != null) {
            if (locale != null) {
                df = new SimpleDateFormat(pattern, locale);
            } else {
                df = new SimpleDateFormat(pattern);
            }
        } else {
            df = (SimpleDateFormat) DEFAULT_FORMAT.clone();
        }
        if (timeZone != null) {
            df.setTimeZone(timeZone);
        }

        return df.format(date);
    }

    // -----------------------------------------------------------------------
    /**
     * Parse a string into a date using the default pattern
     *
     * @param date the date to parse
     * @return the parsed date
     */
    public static Date parse(String date) throws ParseException {
        return parse(date, null);
    }

    /**
     * Parse a string into a date using the specified pattern
     *
     * @param date
     * @param pattern
     * @return
     */
    public static Date parse(String date, String pattern) throws ParseException {
        return parse(date, pattern, null);
    }

    /**
     * Parse a string into a date using time zone specified by the TimeZone and the
     * specified pattern
     *
     * @param date     the date to parse
     * @param timeZone the time zone to use, may be <code>null</code>
     * @return the parsed date
     */
    public static Date parse(String date, String pattern, TimeZone timeZone)
            throws ParseException {
        // A null input gives null. Custom patterns always use the default locale, because no
        // locale can be passed. Unparsable text throws ParseException.
        if (date == null)
            return null;

        SimpleDateFormat df;
        if (pattern != null) {
            df = new SimpleDateFormat(pattern);
        } else {
            df = (SimpleDateFormat) DEFAULT_FORMAT.clone();
        }
        if (timeZone != null) {
            df.setTimeZone(timeZone);
        }

        return df.parse(date);
    }

    /**
     * Only static helpers, so no instances.
     */
    private DateUtils() {
        // empty
    }

}
