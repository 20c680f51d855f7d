/*
 * Work modes with fixed codes 0 to 3 and a code-to-mode lookup, built the same way as
 * DataLinKMode.
 */
package com.meldara.communication.object;

public enum EnumWorkMode {

    BaseStation(0),
    RoverStation(1),
    StaticStation(2),
    RoverStaticStation(3);

    private int intValue;
    private static java.util.HashMap<Integer, EnumWorkMode> mappings;

    /**
     * Constants register here from their constructors, which may not touch the static field
     * directly.
     */
    private static synchronized java.util.HashMap<Integer, EnumWorkMode> getMappings() {
        if (mappings == null) {
            mappings = new java.util.HashMap<Integer, EnumWorkMode>();
        }
        return mappings;
    }

    private EnumWorkMode(int value) {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * forValue(2) gives StaticStation; an unmapped code such as 5 gives RoverStation, not
     * BaseStation at code 0.
     */
    public static EnumWorkMode forValue(int value) {
        EnumWorkMode enm = getMappings().get(value);
        return enm == null ? RoverStation : enm;
    }

}
