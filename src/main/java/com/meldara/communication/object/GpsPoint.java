/*
 * Mutable fix record holding position, quality, precision and motion fields. The class computes
 * the local zone offset once when it loads; a new point stamps Utc as the current time minus that
 * offset, and getLocaleTime adds it back. Both clone forms copy field by field but share the Utc
 * Date and the Reserve array with the source.
 */
package com.meldara.communication.object;

import java.io.Serializable;
import java.util.Calendar;

public class GpsPoint implements Serializable, Cloneable {
    public java.util.Date Utc;
    public double B;
    public double L;
    public double H;
    public double N;
    public double E;
    public double Z;
    public int Quality;
    public int UsedSats;
    public int SolutionUsedSats;
    public int SolnL1SVs;
    public double HDop;
    public double PDop;
    public double VDop;
    public double Undulation;
    public float DiffAge;
    public String DiffStationID;
    public double XRms;
    public double YRms;
    public double HRms;
    public boolean UseGlonass;
    public boolean IsVerified;
    /**
     * The constructor does not set these or Velocity, so they start at Java's default 0.0.
     */
    public double AziTrueNorth ;
    public double AziMagneticNorth ;
    public double Velocity;
    public byte[] Reserve;

    private static int zoneOffset;

    static {
        // The offset includes the daylight offset in force when the class loads and is never
        // recomputed; in a zone at UTC+8 it is 28,800,000 ms.
        Calendar cal = Calendar.getInstance();
        zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        zoneOffset += cal.get(Calendar.DST_OFFSET);
    }

    public GpsPoint() {
        super();
        Utc = new java.util.Date(0);
        B = 0.0;
        L = 0.0;
        H = 0.0;
        N = 0.0;
        E = 0.0;
        Z = 0.0;
        Quality = -1;
        UsedSats = 0;
        SolutionUsedSats = 0;
        SolnL1SVs = 0;
        HDop = 0.0;
        PDop = 0.0;
        VDop = 0.0;
        Undulation = 0.0;
        DiffAge = 0.0f;
        DiffStationID = "";
        XRms = 0.0;
        YRms = 0.0;
        HRms = 0.0;
        UseGlonass = false;
        IsVerified = false;
        Reserve = new byte[4];

        // This replaces the epoch Date set above, so Utc, when formatted in the local zone, shows
        // the UTC wall-clock time.
        Utc = new java.util.Date(new java.util.Date().getTime() - zoneOffset);
    }

    /**
     * 判断是否差分定位
     */
    public boolean isDiffPositioned() {
        // Any code above 1 counts, so RTD, RTK_FIXED, FIXED_POS, SIMULATOR and INDOOR all qualify,
        // while SINGLE, INVALID and UNKNOWN do not.
        return Quality > 1;
    }

    /**
     * True from SINGLE upward; a new point, at -1, is not positioned.
     */
    public boolean isPositioned() {
        return Quality > 0;
    }

    /**
     * Adds back the load-time offset: at UTC+8, a Utc holding 02:00 gives 10:00.
     */
    public java.util.Date getLocaleTime() {
        return new java.util.Date(Utc.getTime() + zoneOffset);
    }

    /**
     * The new GpsPoint's own Date and Reserve array are replaced by the source's, so writes into
     * Reserve show in both points.
     */
    @Override
    public final Object clone() {
        GpsPoint rst = new GpsPoint();
        rst.Utc = Utc;
        rst.B = B;
        rst.L = L;
        rst.H = H;
        rst.N = N;
        rst.E = E;
        rst.Z = Z;
        rst.Quality = Quality;
        rst.UsedSats = UsedSats;
        rst.SolutionUsedSats = SolutionUsedSats;
        rst.SolnL1SVs = SolnL1SVs;
        rst.HDop = HDop;
        rst.PDop = PDop;
        rst.VDop = VDop;
        rst.Undulation = Undulation;
        rst.DiffAge = DiffAge;
        rst.DiffStationID = DiffStationID;
        rst.XRms = XRms;
        rst.YRms = YRms;
        rst.HRms = HRms;
        rst.UseGlonass = UseGlonass;
        rst.IsVerified = IsVerified;
        rst.AziTrueNorth = AziTrueNorth;
        rst.AziMagneticNorth = AziMagneticNorth;
        rst.Velocity = Velocity;
        rst.Reserve = Reserve;
        return rst;
    }

    /**
     * Copies every field of gpsPoint into this point with the same sharing of Utc and Reserve; a
     * null argument throws NullPointerException.
     */
    public void clone(GpsPoint gpsPoint) {
        Utc = gpsPoint.Utc;
        B = gpsPoint.B;
        L = gpsPoint.L;
        H = gpsPoint.H;
        N = gpsPoint.N;
        E = gpsPoint.E;
        Z = gpsPoint.Z;
        Quality = gpsPoint.Quality;
        UsedSats = gpsPoint.UsedSats;
        SolutionUsedSats = gpsPoint.SolutionUsedSats;
        SolnL1SVs = gpsPoint.SolnL1SVs;
        HDop = gpsPoint.HDop;
        PDop = gpsPoint.PDop;
        VDop = gpsPoint.VDop;
        Undulation = gpsPoint.Undulation;
        DiffAge = gpsPoint.DiffAge;
        DiffStationID = gpsPoint.DiffStationID;
        XRms = gpsPoint.XRms;
        YRms = gpsPoint.YRms;
        HRms = gpsPoint.HRms;
        UseGlonass = gpsPoint.UseGlonass;
        IsVerified = gpsPoint.IsVerified;
        AziTrueNorth = gpsPoint.AziTrueNorth;
        AziMagneticNorth = gpsPoint.AziMagneticNorth;
        Velocity = gpsPoint.Velocity;
        Reserve = gpsPoint.Reserve;

    }
}
