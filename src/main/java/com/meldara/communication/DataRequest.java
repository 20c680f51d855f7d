package com.meldara.communication;

/** One output request: which data, when, how often (seconds) and whether it is the base's. */
public class DataRequest {
    public DataType type;
    public Coordinate coords;
    public int interval;
    public boolean isBase;

    public DataRequest(DataType type, Coordinate coords, int interval, boolean isBase) {
        this.type = type;
        this.coords = coords;
        this.interval = interval;
        this.isBase = isBase;
    }
}
