/*
 * One-method callback handed one GpsPoint on each call.
 */
package com.meldara.communication.listener;

import com.meldara.communication.object.GpsPoint;

public interface IPositionListener {

    void onReceived(GpsPoint point);

}
