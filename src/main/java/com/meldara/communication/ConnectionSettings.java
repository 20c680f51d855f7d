/*
 * Mutable holder of public rover settings. Its clone is a field-by-field copy made by
 * Object.clone.
 */
package com.meldara.communication;

/** Rover connection settings handed to the receiver when network RTK is set up. */
public class ConnectionSettings implements Cloneable {
    public String serialPort;
    public int baudRate;
    public int stopBits;
    public int elevationCutoff;
    public int messageId;
    public CorrectionFormat protocolType = CorrectionFormat.CMR;
    public boolean checksum;
    public boolean debug;
    public boolean autoStart;
    public boolean useRtcm;
    public boolean saveLog;
    public boolean useGprs;
    public boolean ntripEnabled;
    public boolean validFlag;
    public boolean rtcmFlag;
    public boolean qualityFlag;
    public boolean pppEnabled;
    public boolean sendPending;

    @Override
    public Object clone() {
        // The shallow copy is enough because every field is a primitive, a String or an enum
        // constant. The AssertionError cannot occur since the class implements Cloneable.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
