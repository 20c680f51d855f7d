/*
 * Mutable position record whose clone copies the three doubles into a new object, giving an
 * independent copy.
 */
package com.meldara.communication;

import java.io.Serializable;

/** A reference position (latitude, longitude, height). */
public class ObservationFilter implements Serializable, Cloneable {
    public double latitude;
    public double longitude;
    public double height;

    @Override
    public Object clone() {
        ObservationFilter f = new ObservationFilter();
        f.latitude = this.latitude;
        f.longitude = this.longitude;
        f.height = this.height;
        return f;
    }
}
