/*
 * Single-method callback interface, so a lambda can implement onDisconnected.
 */
package com.meldara.communication;

interface LinkDisconnectedCallback {
    void onDisconnected();
}
