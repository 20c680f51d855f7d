package com.meldara.communication;

/**
 * Each setter takes the output rate of one NMEA sentence; unlogAll takes none.
 */
interface DeviceEventListener {
    void setGgaRate(int value);

    void setVtgRate(int value);

    void setRmcRate(int value);

    void setGsvRate(int value);

    void setGsaRate(int value);

    void setGstRate(int value);

    void unlogAll();
}
