/*
 * Plain serializable record of one transformation-parameter message: two names as char arrays,
 * integer header and area fields, and double parameter fields. It has no methods, so filling and
 * reading the fields is left to its users.
 */
package com.meldara.communication;

import java.io.Serializable;

/** RTCM 3 message 1021 (Helmert / Abridged Molodenski transformation parameters). */
class DeviceProtocol implements Serializable {
    public char[] sourceName;
    public char[] targetName;
    public int systemId;
    public int transformationIndicator;
    public int plateNumber;
    public int computationIndicator;
    public int heightIndicator;
    public int originLat;
    public int originLon;
    public int extentLat;
    public int extentLon;
    public int horizontalQuality;
    public int verticalQuality;
    public double dx;
    public double dy;
    public double dz;
    public double rx;
    public double ry;
    public double rz;
    public double ds;
    public double addAs;
    public double addBs;
    public double addAt;
    public double addBt;
}
