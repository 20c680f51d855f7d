/*
 * Maps receiver model codes to DeviceModel constants and holds one device's capability flags. Each
 * constant registers itself in a lazily created code map while the enum initializes, and fromCode
 * looks codes up there, falling back to Unknown. reset returns every instance field to its initial
 * value.
 */
package com.meldara.communication;

import java.util.HashMap;

class DeviceState {
    /**
     * The codes are not contiguous; values such as 2, 3, 9, 16 to 19 and 30 have no constant.
     */
    public enum DeviceModel {

        Unknown(0),

        /**
         * iRTK v8系列
         */
        V8(1),
        /**
         * iRTK v30系列
         */
        V30(4),
        /**
         * iRTK a8系列
         */
        A8(5),
        /**
         * iRTK F6 17点企业版
         */
        F61(6),
        /**
         * iRTK F6 64点
         */
        F66(7),
        /**
         * iRTK H32
         */
        H32(8),
        /**
         * QBOX8标准
         */
        Standard(10),
        /**
         * QBOX8经典
         */
        Classic(11),
        /**
         * QBOX8豪华
         */
        Deluxe(12),
        /**
         * QBOX8指南
         */
        Compass(13),
        A10(14),
        V60(15),
        /**
         * iRTK2基础版
         */
        iRTK2(20),
        V90(21),
        /**
         * iRTK2旗舰版
         */
        A12(22),
        /**
         * iRTK2便携版
         */
        F91(23),
        iRTK2_Ultimate(24),
        V90_Expert(25),
        /**
         * iRTK2旗舰豪华版
         */
        A12_Deluxe(26),
        V90_Plus(27),
        /**
         * iRTK2便携版旗舰版
         */
        F91_Expert(28),
        /**
         * iRTK2基站版
         */
        iRTK2_Base(29),
        V100(31),
        iRTK3(32),
        A20(33),
        /**
         * QBOX8
         */
        QBOX8(34),
        /**
         * QBOX5
         */
        QBOX5(35)
        ;

        private int code = 0;
        // No initializer: it would run after the constants and drop the map they filled.
        private static HashMap<Integer, DeviceModel> codeMap;

        /**
         * The map is created on first use because the constructors call this while the enum class
         * is still initializing.
         */
        private synchronized static HashMap<Integer, DeviceModel> getCodeMap() {
            if (codeMap == null) {
                codeMap = new HashMap<Integer, DeviceModel>();
            }
            return codeMap;
        }

        DeviceModel(int value) {
            code = value;
            // A repeated code would overwrite the earlier entry; every code listed here is
            // distinct.
            getCodeMap().put(code, this);
        }

        public static DeviceModel fromCode(int code) {
            DeviceModel mode = getCodeMap().get(code);
            // fromCode(21) returns V90, while fromCode(2) finds no entry and returns Unknown.
            return mode == null ? Unknown : mode;
        }
    }

    public DeviceModel model = DeviceModel.Unknown;
    public boolean hasCorrection = false;
    public boolean hasRtk = false;
    public boolean hasBeidou = false;
    public boolean hasGlonass = false;
    public boolean hasGps = false;
    public boolean hasSbas = false;
    public boolean hasGalileo = false;
    public boolean hasQzss = false;
    public boolean hasImu = false;
    public boolean hasEncryption = false;
    public boolean hasTilt = false;
    public boolean hasBluetooth = false;
    public boolean hasWifi = false;
    public boolean hasRadio = false;
    public boolean hasFixedSolution = false;
    /**
     * Unlike the has flags, enabledA and enabledB start true, and reset sets them back to true.
     */
    public boolean enabledA = true, enabledB = true;

    /**
     * The values match the field initializers, so a reset instance equals a freshly built one. The
     * method is final, so subclasses cannot change it.
     */
    public final void reset() {
        model = DeviceModel.Unknown;
        hasCorrection = false;
        hasRtk = false;
        hasBeidou = false;
        hasGlonass = false;
        hasGps = false;
        hasSbas = false;
        hasGalileo = false;
        hasQzss = false;
        hasImu = false;
        hasEncryption = false;
        hasTilt = false;
        hasBluetooth = false;
        hasWifi = false;
        hasRadio = false;
        hasFixedSolution = false;
        enabledA = true;
        enabledB = true;
    }
}
