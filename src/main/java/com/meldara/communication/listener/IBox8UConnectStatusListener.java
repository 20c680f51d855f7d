/*
 * Single-method callback taking the new EnumConnectStatus, so a lambda can implement it.
 */
package com.meldara.communication.listener;

import com.meldara.communication.object.EnumConnectStatus;

/**
 * @des Qbox8U 连接状态监听
 */
public interface IBox8UConnectStatusListener {

    void onChanged(EnumConnectStatus status);

}
