/*
 * Record of a satellite's Prn, elevation, azimuth, three noise values and system type, identified
 * by Prn alone: equals, hashCode and compareTo all use only Prn.
 */
package com.meldara.communication.object;

import java.io.Serializable;

public class Satellite implements Serializable, Cloneable, Comparable<Satellite> {
    public int Prn;
    public int Elevation;
    public int Azimuth;
    public int NoiseL1;
    public int NoiseL2;
    public int NoiseL3;
    public EnumSatelliteType Type;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Type is ignored, so GPS and GLONASS satellites with the same Prn are equal.
        if (obj instanceof Satellite && ((Satellite) obj).Prn == Prn) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // equals compares only Prn.
        return Prn;
    }

    @Override
    public String toString() {
        // Azimuth is printed before Elevation, and Type must be non-null or name() throws.
        return Prn + "/" + Azimuth + "/" + Elevation + "/" + NoiseL1 + "/" + NoiseL2 + "/" + NoiseL3 + "/" + Type.name();
    }

    @Override
    public int compareTo(Satellite satellite) {
        // Sorts ascending by Prn: Prn 3 against Prn 7 returns -4.
        return Prn - satellite.Prn;
    }

    @Override
    public Object clone() {
        Satellite stl = new Satellite();
        stl.Prn = Prn;
        stl.Elevation = Elevation;
        stl.Azimuth = Azimuth;
        stl.NoiseL1 = NoiseL1;
        stl.NoiseL2 = NoiseL2;
        stl.NoiseL3 = NoiseL3;
        stl.Type = Type;
        return stl;
    }


}
