/*
 * Plain mutable triple of doubles; clone builds a new object and copies x, y and z into it, so the
 * copy is independent.
 */
package com.meldara.communication;

import java.io.Serializable;

/** A receiver clock / position triple (x, y, z). */
class ClockRecord implements Serializable, Cloneable {
    public double x;
    public double y;
    public double z;

    @Override
    public Object clone() {
        ClockRecord c = new ClockRecord();
        c.x = this.x;
        c.y = this.y;
        c.z = this.z;
        return c;
    }
}
