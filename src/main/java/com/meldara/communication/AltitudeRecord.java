/*
 * Mutable configuration record with public fields and no validation. Both correction formats start
 * at CMR; the booleans start false, the ints zero and the strings null. Being Serializable, it can
 * be written out whole.
 */
package com.meldara.communication;

import java.io.Serializable;

/** The receiver (OEM board) configuration record: capabilities, constellation health, formats. */
public class AltitudeRecord implements Serializable, Cloneable {
    public int elevationCutoff;
    public int baudRate;
    public boolean longFrames;
    public boolean fallback;
    public boolean dualFreq;
    public boolean gpsFlag;
    public boolean healthA;
    public boolean healthB;
    public boolean healthC;
    public boolean healthD;
    public boolean sbasEnabled;
    public boolean configured;
    public String receiverName;
    public String firmwareVersion;
    public CorrectionFormat inputFormat = CorrectionFormat.CMR;
    public CorrectionFormat outputFormat = CorrectionFormat.CMR;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
