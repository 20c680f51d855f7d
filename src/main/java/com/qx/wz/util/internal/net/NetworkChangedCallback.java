/*
 * Single-method listener that receives the new network availability as a boolean.
 */
package com.qx.wz.util.internal.net;

/**
 * Receives each network availability change that NetworkManager passes on.
 */
public interface NetworkChangedCallback {

    void onNetworkChanged(boolean available);
}
