/*
 * Data link modes with fixed int codes 0 to 4 and a code-to-mode lookup.
 */
package com.meldara.communication.object;

public enum DataLinKMode {

    InnerUHF(0),
    GPRS(1),
    OuterDataLink(2),//外挂电台数传
    ThirdGeneration(3),
    HpcNetwork(4);

    private int intValue;
    private static java.util.HashMap<Integer, DataLinKMode> mappings;

    /**
     * Enum constructors cannot reference this static field directly, so each constant registers
     * through the getter; because the field has no initializer, it is not reset after the
     * constants are built.
     */
    private static synchronized java.util.HashMap<Integer, DataLinKMode> getMappings() {
        if (mappings == null) {
            mappings = new java.util.HashMap<Integer, DataLinKMode>();
        }
        return mappings;
    }

    private DataLinKMode(int value) {
        intValue = value;
        getMappings().put(value, this);
    }

    public int getValue() {
        return intValue;
    }

    /**
     * forValue(2) gives OuterDataLink; an unmapped code such as 9 gives InnerUHF.
     */
    public static DataLinKMode forValue(int value) {
        DataLinKMode enm = getMappings().get(value);
        return enm == null ? InnerUHF : enm;
    }
}
