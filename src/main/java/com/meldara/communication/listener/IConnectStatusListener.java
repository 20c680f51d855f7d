/*
 * One-method callback handed the new EnumConnectStatus on each change.
 */
package com.meldara.communication.listener;

import com.meldara.communication.object.EnumConnectStatus;

public interface IConnectStatusListener {

    void onChanged(EnumConnectStatus status);

}
