/*
 * Validates a POP API answer before callers read its payload: it returns normally only for a
 * non-null result whose code is 0.
 */
package com.qx.wz.pop.util;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.result.Result;

/**
 * Turns a failed POP API answer into a WzException carrying the server's code.
 */
public class ApiResultUtil {

    public static void checkApiResult(Result result) {
        if (result == null) {
            // A null answer has no server code, so -1 is used in its place.
            throw new WzException(-1, "No result from server.");
        }
        if (result.getCode() != 0) {
            throw new WzException(result.getCode(), result.getMessage());
        }
    }
}
