/*
 * One-method callback handed a BubbleBias object on each call.
 */
package com.meldara.communication.listener;

import com.meldara.communication.object.BubbleBias;

public interface IBubbleDataListener {

    void onReceived(BubbleBias bubble);

}
