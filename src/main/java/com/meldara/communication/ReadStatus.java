/*
 * Holds a data mode and a read/write state. The mode is read and set through synchronized
 * accessors, so every thread sees the latest value; state is a public field accessed without that
 * lock.
 */
package com.meldara.communication;

class ReadStatus{
    //region Parameters

    public enum DataMode {
        Data,
        Command,
        IntervalCmd,
        Closing
    }

    private DataMode mode = DataMode.Data;
    //endregion

    //region State
    public enum ReadState{
        Idle,
        Reading,
        Writing
    }

    public ReadState state = ReadState.Idle;
    //endregion

    /**
     * 返回当前模式 <Data|Command|IntervalCmd|Closing>
     */
    public synchronized DataMode getMode() {
        return mode;
    }

    public synchronized void setMode(DataMode value) {
        mode = value;
    }
}
