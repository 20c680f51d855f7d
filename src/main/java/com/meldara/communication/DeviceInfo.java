package com.meldara.communication;

/**
 * Plain holder. Strings start empty and port starts at 0, so getters return non-null until a
 * setter is passed null.
 */
class DeviceInfo {
    private String address = "";
    private int port = 0;
    private String id = "";
    private String password = "";

    public DeviceInfo() {}

    public String getAddress() { return this.address; }

    public void setAddress(String address) { this.address = address; }

    public int getPort() { return this.port; }

    public void setPort(int port) { this.port = port; }

    public String getId() { return this.id; }

    public void setId(String id) { this.id = id; }

    public String getPassword() { return this.password; }

    public void setPassword(String password) { this.password = password; }
}
