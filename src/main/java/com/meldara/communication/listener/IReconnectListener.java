/*
 * Two callbacks: onStart carries nothing, and onResult carries the boolean outcome.
 */
package com.meldara.communication.listener;

/**
 * @des 重连
 */
public interface IReconnectListener {

    void onStart();

    void onResult(boolean ret);

}
