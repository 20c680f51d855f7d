/*
 * One-method callback handed each updated signal value as an int.
 */
package com.meldara.communication.listener;

public interface ISignalListener {

    void onUpdated(int signal);

}
