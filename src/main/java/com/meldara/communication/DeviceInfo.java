package com.meldara.communication;

/**
 * Plain holder. Strings start empty and version starts at 0, so getters return non-null until a
 * setter is passed null.
 */
class DeviceInfo {
    private String label = "";
    private int version = 0;
    private String serialNumber = "";
    private String firmware = "";

    public DeviceInfo() {}

    public String getLabel() { return this.label; }

    public void setLabel(String label) { this.label = label; }

    public int getVersion() { return this.version; }

    public void setVersion(int version) { this.version = version; }

    public String getSerialNumber() { return this.serialNumber; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public String getFirmware() { return this.firmware; }

    public void setFirmware(String firmware) { this.firmware = firmware; }
}
