/*
 * Names must match the BoardType values in GNSSDevice's config file, which are parsed with
 * valueOf.
 */
package com.meldara.communication.object;

public enum EnumBoardType {
    None,
    Unrecognized,
    Magellan,
    IT600,
    CSI,
    Sirf,
    Novatel,
    TD,
    Trimble,
    Ublox,
}
