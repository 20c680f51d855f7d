/*
 * Maps integer status codes to constants through a static map that each constant fills as it is
 * built. The map is created lazily because the constants exist before any static field initializer
 * could run.
 */
package com.meldara.communication;

import java.util.HashMap;

enum ProtocolMode {
    SOL_COMPUTED(0),
    INSUFFICIENT_OBS(1),
    NO_CONVERGENCE(2),
    SINGULARITY(3),
    COV_TRACE(4),
    TEST_DIST(5),
    COLD_START(6),
    V_H_LIMIT(7),
    VARIANCE(8),
    RESIDUALS(9),
    DELTA_POS(10),
    NEGATIVE_VAR(11),
    INTEGRITY_WARNING(13),
    PENDING(18),
    INVALID_FIX(19),
    UNAUTHORIZED(20),
    UNKNOWN(21);

    //use as map for all enum values
    private int code;
    private static HashMap<Integer, ProtocolMode> codeMap;
    private static synchronized HashMap<Integer, ProtocolMode> getCodeMap(){
        if(codeMap == null)
            codeMap = new HashMap<Integer, ProtocolMode>();
        return codeMap;
    }

    ProtocolMode(int value){
        code = value;
        getCodeMap().put(value,this);
    }

    /**
     * Unregistered codes, including the gaps at 12 and 14 to 17, map to UNKNOWN. For example,
     * fromCode(12) returns UNKNOWN rather than null.
     */
    public static ProtocolMode fromCode(int value){
        ProtocolMode obj = getCodeMap().get(value);
        if(obj == null)
            obj = UNKNOWN;
        return obj;
    }
}
