package com.meldara.stubs;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in helper: builds NMEA 0183 sentences (GGA, GSA, GSV, ZDA, GST, RMC, VTG) with valid
 * uppercase checksums from a position and a time. Used by the receiver emulator and to feed the
 * phone's location shadow.
 */
public final class NmeaSentences {
    /** Satellites "in view": PRN, elevation, azimuth, SNR. */
    static final int[][] SATELLITES = {
            {3, 62, 45, 47}, {6, 38, 120, 44}, {11, 25, 200, 40}, {17, 71, 310, 48},
            {19, 15, 260, 36}, {22, 44, 80, 45}, {28, 30, 150, 42}, {32, 12, 20, 35}};

    private NmeaSentences() {
    }

    public static String checksummed(String body) {
        int cs = 0;
        for (int i = 0; i < body.length(); i++) {
            cs ^= body.charAt(i);
        }
        return "$" + body + String.format(Locale.US, "*%02X", cs);
    }

    private static Calendar utc(Date time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTime(time);
        return c;
    }

    private static String hms(Calendar c) {
        return String.format(Locale.US, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private static String lat(double deg) {
        double a = Math.abs(deg);
        int d = (int) a;
        return String.format(Locale.US, "%02d%08.5f,%s", d, (a - d) * 60, deg < 0 ? "S" : "N");
    }

    private static String lon(double deg) {
        double a = Math.abs(deg);
        int d = (int) a;
        return String.format(Locale.US, "%03d%08.5f,%s", d, (a - d) * 60, deg < 0 ? "W" : "E");
    }

    public static String gga(double latDeg, double lonDeg, double height, int quality, Date time) {
        return checksummed(String.format(Locale.US, "GPGGA,%s,%s,%s,%d,%02d,0.9,%.3f,M,0.000,M,,",
                hms(utc(time)), lat(latDeg), lon(lonDeg), quality, SATELLITES.length, height));
    }

    public static String gsa() {
        StringBuilder b = new StringBuilder("GPGSA,A,3");
        for (int i = 0; i < 12; i++) {
            b.append(',');
            if (i < SATELLITES.length) {
                b.append(String.format(Locale.US, "%02d", SATELLITES[i][0]));
            }
        }
        b.append(",1.6,0.9,1.3");
        return checksummed(b.toString());
    }

    /** The GSV group, one sentence per four satellites, joined by CR LF. */
    public static String gsv() {
        int total = (SATELLITES.length + 3) / 4;
        StringBuilder all = new StringBuilder();
        for (int n = 0; n < total; n++) {
            StringBuilder b = new StringBuilder(String.format(Locale.US, "GPGSV,%d,%d,%02d", total, n + 1, SATELLITES.length));
            for (int i = n * 4; i < Math.min(SATELLITES.length, n * 4 + 4); i++) {
                b.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", SATELLITES[i][0], SATELLITES[i][1], SATELLITES[i][2], SATELLITES[i][3]));
            }
            if (n > 0) {
                all.append("\r\n");
            }
            all.append(checksummed(b.toString()));
        }
        return all.toString();
    }

    public static String zda(Date time) {
        Calendar c = utc(time);
        return checksummed(String.format(Locale.US, "GPZDA,%s,%02d,%02d,%04d,00,00", hms(c),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));
    }

    public static String gst(Date time) {
        return checksummed(String.format(Locale.US, "GPGST,%s,0.8,0.012,0.009,45.0,0.010,0.011,0.020", hms(utc(time))));
    }

    public static String rmc(double latDeg, double lonDeg, Date time) {
        Calendar c = utc(time);
        return checksummed(String.format(Locale.US, "GPRMC,%s,A,%s,%s,0.00,0.00,%02d%02d%02d,,,A", hms(c), lat(latDeg), lon(lonDeg),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100));
    }

    public static String vtg() {
        return checksummed("GPVTG,0.00,T,,M,0.00,N,0.00,K,A");
    }
}
