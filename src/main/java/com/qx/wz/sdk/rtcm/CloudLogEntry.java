/*
 * Mutable holder with public fields only, so a pooled instance can be refilled in place.
 */
package com.qx.wz.sdk.rtcm;

import java.util.Date;

/**
 * A pooled cloud-log record: the CloudLogCode and the time it happened.
 */
public class CloudLogEntry {
    public int code;
    public Date time;
}
