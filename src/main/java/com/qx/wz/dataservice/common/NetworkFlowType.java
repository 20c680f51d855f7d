/*
 * Splits traffic into in and out, each with an NTRIP-only variant.
 */
package com.qx.wz.dataservice.common;

/**
 * Categories of network traffic; name() is the stored category.
 */
public enum NetworkFlowType {
    IN_NTRIP, OUT_NTRIP, IN, OUT
}
