/*
 * Holds one position solution as public fields: status and type, latitude, longitude and height
 * with undulation and per-axis RMS, the base station id, differential and solution ages, and
 * satellite counts with a signal mask. Callers set the fields directly, and clone gives a separate
 * copy.
 */
package com.meldara.communication;

import java.io.Serializable;

final class PositionData implements Serializable, Cloneable {
    /**
     * Both fields default to the value fromCode returns for code 0, looked up once per instance.
     */
    public ProtocolMode solutionStatus = ProtocolMode.fromCode(0);
    public RunMode positionType = RunMode.fromCode(0);


    public double latitude = 0;
    public double longitude = 0;
    public double height = 0;

    public double undulation;
    public double latitudeRms;

    public double longitudeRms;
    public double heightRms;

    /**
     * Starts empty rather than null, so string calls on a fresh instance do not throw.
     */
    public String stationId = "";
    public int differentialAge;

    public int solutionAge;

    public int trackedSats;

    public int solutionSats;

    public int solutionL1Sats;

    public int solutionMultiSats;

    public byte signalMask;

    public PositionData() {}

    /**
     * Copies field by field without super.clone, so any new field must be added here or the copy
     * loses it. stationId shares the immutable String.
     */
    @Override
    public Object clone() {
        PositionData p = new PositionData();
        p.solutionStatus = this.solutionStatus;
        p.positionType = this.positionType;
        p.latitude = this.latitude;
        p.longitude = this.longitude;
        p.height = this.height;
        p.undulation = this.undulation;
        p.latitudeRms = this.latitudeRms;
        p.longitudeRms = this.longitudeRms;
        p.heightRms = this.heightRms;
        p.stationId = this.stationId;
        p.differentialAge = this.differentialAge;
        p.solutionAge = this.solutionAge;
        p.trackedSats = this.trackedSats;
        p.solutionSats = this.solutionSats;
        p.solutionL1Sats = this.solutionL1Sats;
        p.solutionMultiSats = this.solutionMultiSats;
        p.signalMask = this.signalMask;
        return p;
    }

}
