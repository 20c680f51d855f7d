/*
 * Stores a label, an enabled flag, a count and a time, each set through its own setter; the Date
 * is kept as the same object that was passed in.
 */
package com.meldara.communication;

import java.util.Date;

class StatusHolder {
    private String label;
    private boolean enabled;
    private int count;
    private Date time;

    public void setLabel(String label) {

        this.label = label;
    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTime(Date time) {

        this.time = time;
    }
}
