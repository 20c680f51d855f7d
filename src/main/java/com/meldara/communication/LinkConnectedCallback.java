/*
 * Single-method callback interface, so a lambda can implement onConnected.
 */
package com.meldara.communication;

interface LinkConnectedCallback {
    void onConnected();
}
