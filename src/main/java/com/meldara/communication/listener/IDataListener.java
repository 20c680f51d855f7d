/*
 * One-method callback handed a raw byte array on each call.
 */
package com.meldara.communication.listener;

public interface IDataListener {

    void onReceived(byte[] data);

}
