/*
 * Holds a NovAtel board's latest data as four RealTimeData slots added to StatusCache: board
 * config, best position, satellite lists and track points. Each slot starts with a fresh default
 * object, can be marked updated, and can be reset to a new default of the same class.
 */
package com.meldara.communication;

import java.io.Serializable;
import java.util.ArrayList;

/** The status cache of a NovAtel board: its configuration, best position, satellites and track. */
class NovAtelReceiver extends StatusCache {
    private static final long serialVersionUID = 1L;

    /** Identity and configuration read from the board ("log versiona", "ecutoff", "comconfig"). */
    static class BoardConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        public String model;
        public String serialNumber;
        public String hardwareVersion;
        public String firmwareVersion;
        public String bootVersion;
        public String compileDate;
        public String compileTime;
        public double elevationCutoff;
        public int baudRate;
        public CorrectionFormat inputFormat = CorrectionFormat.CMR;
        public CorrectionFormat outputFormat = CorrectionFormat.CMR;

        /** OEM6 and later hardware tracks several constellations. */
        public boolean supportsMultiGnss() {
            // matches() must cover the whole string, so "OEM" has to come first and be followed by
            // a digit from 6 to 9. For example, "OEM615" and "OEM7" pass, while "OEM4" and "xOEM6"
            // fail.
            return hardwareVersion != null && hardwareVersion.matches("OEM[6-9].*");
        }

        /** A 'G' in the model name marks GLONASS, as a 'C' marks BeiDou. */
        public boolean supportsGlonass() {
            // The check is case-sensitive, so only an uppercase 'G' anywhere in the model name
            // counts.
            return model != null && model.indexOf('G') != -1;
        }
    }

    /**
     * Starts with a BoardConfig whose input and output formats are CMR. A reset builds another
     * BoardConfig with the same defaults.
     */
    public RealTimeData<BoardConfig> config = new RealTimeData<BoardConfig>(new BoardConfig());
    public RealTimeData<PositionData> bestPos = new RealTimeData<PositionData>(new PositionData());
    public RealTimeData<SampleSet> satelliteLists = new RealTimeData<SampleSet>(new SampleSet());
    /**
     * Reset replaces the list with a new empty ArrayList, so any reference kept to the old list
     * stops seeing changes.
     */
    public RealTimeData<ArrayList<TrackPoint>> trackPoints = new RealTimeData<ArrayList<TrackPoint>>(new ArrayList<TrackPoint>());
}
