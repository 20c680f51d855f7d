/*
 * Plain int constants, not an enum, for the fix quality stored in GpsPoint.Quality; 3 has no
 * constant, and UNKNOWN -1 is the value a new GpsPoint starts with.
 */
package com.meldara.communication.object;

public class EnumGpsQuality {
    //无效解
    public final static int INVALID = 0;
    //单点解
    public final static int SINGLE = 1;
    public final static int RTD = 2;
    //双频固定解
    public final static int RTK_FIXED = 4;
    //双频浮点解
    public final static int RTK_FLOAT = 5;
    //惯导
    public final static int DRM = 6;
    public final static int FIXED_POS = 7;
    //模拟
    public final static int SIMULATOR = 8;
    //WAAS差分
    public final static int SBAS = 9;
    public final static int PPP_FIXED = 10;
    public final static int PPP_FLOAT = 11;
    public final static int UNKNOWN = -1;
    public final static int INDOOR = 126;

}
