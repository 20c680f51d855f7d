/*
 * One-method callback handed one NMEA string on each call.
 */
package com.meldara.communication.listener;

public interface INmeaListener {

    void onReceived(String nmea);

}
