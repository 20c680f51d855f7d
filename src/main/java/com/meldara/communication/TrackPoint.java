/*
 * Holds one track point with index, time, latitude, longitude, a satellite system and three
 * ExclusionReason values, all four defaulting to fromValue(0).
 */
package com.meldara.communication;

import java.io.Serializable;

final class TrackPoint implements Serializable, Cloneable {
    public int index;
    public double time;
    public double latitude;
    public double longitude;
    public SatelliteSystem system;
    public ExclusionReason velocity;
    public ExclusionReason mode;
    public ExclusionReason attitude;

    public TrackPoint() {
        system = SatelliteSystem.fromValue(0);
        velocity = ExclusionReason.fromValue(0);
        mode = ExclusionReason.fromValue(0);
        attitude = ExclusionReason.fromValue(0);
    }

    public String toString() {
        // Joins index, latitude and longitude with commas; for example, index 3 at 12.5 and 45.25
        // gives "3,12.5,45.25".
        return (new Integer(this.index)).toString() + "," + (new Double(this.latitude)).toString() + "," + (new Double(this.longitude)).toString();
    }

    /**
     * Copies every field into a new TrackPoint, while the system and the three reason objects stay
     * shared with the original.
     */
    public Object clone() {
        TrackPoint copy = new TrackPoint();
        copy.index = this.index;
        copy.time = this.time;
        copy.latitude = this.latitude;
        copy.longitude = this.longitude;
        copy.system = this.system;
        copy.velocity = this.velocity;
        copy.mode = this.mode;
        copy.attitude = this.attitude;
        return copy;
    }
}
