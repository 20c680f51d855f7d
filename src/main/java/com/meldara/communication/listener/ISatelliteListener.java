/*
 * One-method callback handed a ConcurrentHashMap of Satellite objects keyed by Integer on each
 * call.
 */
package com.meldara.communication.listener;

import com.meldara.communication.object.Satellite;

import java.util.concurrent.ConcurrentHashMap;

public interface ISatelliteListener {

    void onReceived(ConcurrentHashMap<Integer, Satellite> satellites);

}
