/*
 * Maps sparse numeric codes (0, 1, 2, 8, 16 and up) to run modes, through a static map that each
 * constant fills as it is built.
 */
package com.meldara.communication;

import java.util.HashMap;

enum RunMode {
    NONE(0),
    FIXEDPOS(1),
    FIXEDHEIGHT(2),
    DOPPLER_VELOCITY(8),
    SINGLE(16),
    PSRDIFF(17),
    WAAS(18),
    PROPAGATED(19),
    OMNISTAR(20),
    L1_FLOAT(32),
    IONOFREE_FLOAT(33),
    NARROW_FLOAT(34),
    L1_INT(48),
    WIDE_INT(49),
    NARROW_INT(50),
    RTK_DIRECT_INS(51),
    INS(52),
    INS_PSRSP(53),
    INS_PSRDIFF(54),
    INS_RTKFLOAT(55),
    INS_RTKFIXED(56),
    OMNISTAR_HP(64),
    OMNISTAR_XP(65),
    CDGPS(66),
    PPP_CONVERGING(68),
    PPP(69);

    //use as map for all enum values
    private int code;
    private static HashMap<Integer, RunMode> codeMap;
    private static synchronized HashMap<Integer, RunMode> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, RunMode>();
        return codeMap;
    }

    RunMode(int value){
        code = value;
        getCodeMap().put(value,this);
    }

    /**
     * Returns null for any code not listed, such as 3 or 70, where the other lookups fall back to
     * a default, so callers must check the result for null.
     */
    public static RunMode fromCode(int value){
        return getCodeMap().get(value);
    }
}
