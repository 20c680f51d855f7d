/*
 * Four connection states, the type that IConnectStatusListener.onChanged receives.
 */
package com.meldara.communication.object;

public enum EnumConnectStatus {
    NO_CONNECT,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
