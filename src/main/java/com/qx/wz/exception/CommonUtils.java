/*
 * Static argument checks that each throw WzException when a value is missing or out of order. Null
 * or empty objects, strings, collections and maps raise the MISSING_PARAM code. An end time
 * earlier than its start time raises INVALID_PARAM.
 */
package com.qx.wz.exception;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    public static void checkParamNull(Object param) {
        if(param == null)
            throw new WzException(ExceptionCode.MISSING_PARAM.getCode(), param + " can't be null!");
    }

    /**
     * TextUtils.isEmpty is true for null and for a zero-length string, so a string of spaces
     * passes.
     */
    public static void checkStringNullOrEmpty(String value) {
        if(TextUtils.isEmpty(value))
            throw new WzException(ExceptionCode.MISSING_PARAM.getCode(), value + " can't be null or empty!");
    }

    /**
     * Same check as above, but the message names the field through the name argument instead of
     * echoing the value.
     */
    public static void checkStringNullOrEmpty(String value, String name) {
        if(TextUtils.isEmpty(value))
            throw new WzException(ExceptionCode.MISSING_PARAM.getCode(), name + " can't be null or empty!");
    }

    /**
     * A null collection and an empty one are rejected alike, with the given name in the message.
     */
    public static void checkCollectionNullOrEmpty(Collection collection, String name) {
        if(collection == null || collection.isEmpty())
            throw new WzException(ExceptionCode.MISSING_PARAM.getCode(), name + " can't be null or empty!");
    }

    public static void checkMapNullOrEmpty(Map map, String name) {
        if(map == null || map.isEmpty())
            throw new WzException(ExceptionCode.MISSING_PARAM.getCode(), name + " can't be null or empty!");
    }

    /**
     * Equal times pass; only an end strictly before the start, e.g. start 100 and end 50, throws.
     */
    public static void checkStartAndEndTime(long start, long end) {
        if(end < start)
            throw new WzException(ExceptionCode.INVALID_PARAM.getCode(), "End time can't be less than begin time.");
    }
}
