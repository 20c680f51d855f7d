/*
 * Three GGA settings: open, close, and a default value.
 */
package com.meldara.communication.object;

public enum EnumGGAStatus {
    GGASTATUSOPEN,
    GGASTATUSCLOSE,
    GGASTATUSDEFAULT
}
