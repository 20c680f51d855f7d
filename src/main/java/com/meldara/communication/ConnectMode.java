/*
 * Enumerates two connection modes, Normal and ReConnect, with no extra data.
 */
package com.meldara.communication;

enum ConnectMode {
    Normal,
    ReConnect
}
