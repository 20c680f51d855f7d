package com.meldara.communication;

import java.io.Serializable;

final class PositionData implements Serializable, Cloneable {
    /**
     * Both start from the value-0 entry of their fromValue lookups.
     */
    public ProtocolMode mode = ProtocolMode.fromValue(0);
    public RunMode runMode = RunMode.fromValue(0);


    public double latitude = 0;
    public double longitude = 0;
    public double height = 0;

    public double speed;
    public double heading;

    public double pitch;
    public double roll;

    public String label = "";
    public int satellites;

    public int fixQuality;

    public int age;

    public int count;

    public int status;

    public int sequence;

    public byte checksum;

    public PositionData() {}

    /**
     * Copies field by field without super.clone, so any new field must be added here or the copy
     * loses it. label shares the immutable String.
     */
    @Override
    public Object clone() {
        PositionData p = new PositionData();
        p.mode = this.mode;
        p.runMode = this.runMode;
        p.latitude = this.latitude;
        p.longitude = this.longitude;
        p.height = this.height;
        p.speed = this.speed;
        p.heading = this.heading;
        p.pitch = this.pitch;
        p.roll = this.roll;
        p.label = this.label;
        p.satellites = this.satellites;
        p.fixQuality = this.fixQuality;
        p.age = this.age;
        p.count = this.count;
        p.status = this.status;
        p.sequence = this.sequence;
        p.checksum = this.checksum;
        return p;
    }

}
