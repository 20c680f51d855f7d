/*
 * Read-only record set once by the constructor: a name, a time, and a size held as an int, so at
 * most 2147483647.
 */
package com.meldara.communication.object;

import java.util.Date;

public class FileInfo {
    private String name;
    private Date time;
    private int size;

    public FileInfo(String name, Date time, int size) {
        this.name = name;
        this.time = time;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public Date getTime() {
        return time;
    }

    public int getSize() {
        return size;
    }
}
