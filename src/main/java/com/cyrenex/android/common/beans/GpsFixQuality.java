/*
 * Maps integer fix-quality codes 0 to 9, which equal the ordinals, to constants and back.
 */
package com.cyrenex.android.common.beans;

public enum  GpsFixQuality {

    INVALID(0),
    NORMAL(1),
    DGPS(2),
    PPS(3),
    RTK(4),
    FRTK(5),
    ESTIMATED(6),
    MANUAL(7),
    SIMULATED(8),
    INERTIAL(9);

    private final int value;

    private GpsFixQuality(int value){
        this.value = value;
    }

    public int toInt(){
        return value;
    }

    /**
     * 根据整型值转换为枚举值
     * @param num 整型值
     * @return 枚举值
     */
    public static GpsFixQuality valueOf(int num){
        for(GpsFixQuality e : GpsFixQuality.values()){
            if(e.toInt() == num)
                return e;
        }
        // Unmatched numbers fall to the built-in name lookup; no constant is named by digits, so
        // it throws IllegalArgumentException.
        return GpsFixQuality.valueOf(String.valueOf(num));
    }

}
