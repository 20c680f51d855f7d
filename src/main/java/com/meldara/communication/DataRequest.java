/*
 * Plain holder filled in one constructor call. All four fields stay public and can be changed
 * after construction.
 */
package com.meldara.communication;

/** One output request: which data, when, how often (seconds) and whether it is the base's. */
public class DataRequest {
    public DataType type;
    public Coordinate trigger;
    public int interval;
    public boolean isBase;

    public DataRequest(DataType type, Coordinate trigger, int interval, boolean isBase) {
        this.type = type;
        this.trigger = trigger;
        this.interval = interval;
        this.isBase = isBase;
    }
}
