/*
 * Maps a device type to a board family with a single switch.
 */
package com.meldara.communication;

import com.meldara.communication.object.EnumDeviceType;

/**
 * Board family a receiver type starts with; it picks the protocol built for the device.
 */
enum ReceiverBrand {
    NovAtel,
    Ublox,
    Trimble,
    unknow;

    public static ReceiverBrand fromDeviceType(EnumDeviceType deviceType) {
        // QBOX5 and QBOX6 give Ublox, SYSTEM gives unknow, and every other type gives NovAtel.
        // Trimble is never returned here, and a null deviceType throws NullPointerException.
        switch (deviceType) {
            case QBOX5:
            case QBOX6:
                return Ublox;
            case SYSTEM:
                return unknow;
            default:
                return NovAtel;
        }
    }
}
