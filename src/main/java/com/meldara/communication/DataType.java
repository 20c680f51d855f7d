/*
 * Seven data kinds; a DataRequest carries one in its type field.
 */
package com.meldara.communication;

/** The kind of data a DataRequest asks the receiver for. */
public enum DataType {
    Time, Location, Ephemeris, Dop, BaseLocation, SpeedAzi, VGK
}
