/*
 * One-method callback handed each updated speed as a long.
 */
package com.meldara.communication.listener;

public interface IDataTransSpeedListener {

    void onUpdated(long speed);

}
