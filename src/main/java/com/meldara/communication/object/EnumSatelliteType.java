/*
 * Satellite systems with fixed int codes 0 to 4, read back by toInt; there is no reverse lookup.
 */
package com.meldara.communication.object;

public enum EnumSatelliteType {
    UNKNOWN(0),
    GPS(1),
    SBAS(2),
    GLONASS(3),
    BDS(4);

    private EnumSatelliteType(int val) {
        this.indicator = val;
    }

    /**
     * int代表
     */
    private int indicator;

    public int toInt() {
        return this.indicator;
    }


}
