/*
 * Fixed table of six mode names, where index 0 to 5 gives RTCA through NOVATELX.
 */
package com.meldara.communication;

/** NovAtel interface mode names, indexed by CorrectionFormat value. */
final class ComNames {
    public static final String[] names = {"RTCA", "RTCM", "RTCMV3", "CMR", "NOVATEL", "NOVATELX"};

    private ComNames() {
    }
}
