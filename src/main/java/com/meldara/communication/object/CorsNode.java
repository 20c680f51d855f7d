/*
 * Holds one Cors node as seventeen string fields plus the numeric B and L. The constructor sets
 * every string to empty, so a fresh node reads as empty text rather than null, while B and L keep
 * Java's default 0.0 until assigned.
 */
package com.meldara.communication.object;

/**
 * @des Cors 节点
 */
public class CorsNode {
    public String MountPoint;
    public String Identifier;
    public String RefType;
    public String Description;
    public String Carrier;
    public String GNSS;
    public String Network;
    public String Country;
    public String Latitude;
    public String Longitude;
    public double B;
    public double L;
    public String NMEASend;
    public String Solution;
    public String Generator;
    public String Compression;
    public String Authentication;
    public String Fee;
    public String BitRate;

    public CorsNode() {
        super();
        MountPoint = "";
        Identifier = "";
        RefType = "";
        Description = "";
        Carrier = "";
        GNSS = "";
        Network = "";
        Country = "";
        Latitude = "";
        Longitude = "";
        NMEASend = "";
        Solution = "";
        Generator = "";
        Compression = "";
        Authentication = "";
        Fee = "";
        BitRate = "";
    }
}
