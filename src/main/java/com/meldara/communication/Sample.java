/*
 * Holds one position sample: a satellite system, an index, northing, easting, height and a time.
 */
package com.meldara.communication;

import java.io.Serializable;

final class Sample implements Serializable {
    public SatelliteSystem mode;
    public int index;
    public double northing;
    public double easting;
    public double height;
    public double time;

    public Sample() {
        mode = SatelliteSystem.fromValue(0);
    }

    /**
     * Field-by-field copy in which mode stays the same object in both; clone returns this copy
     * without calling Object.clone.
     */
    public Sample copy() {
        Sample copy = new Sample();
        copy.mode = this.mode;
        copy.index = this.index;
        copy.northing = this.northing;
        copy.easting = this.easting;
        copy.height = this.height;
        copy.time = this.time;
        return copy;
    }

    public Object clone() {
        return this.copy();
    }
}
