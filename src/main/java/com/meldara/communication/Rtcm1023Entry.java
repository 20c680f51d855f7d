/*
 * Serializable value of three double residuals; the no-argument constructor leaves each at 0.0.
 */
package com.meldara.communication;

import java.io.Serializable;

/** One grid point residual of RTCM 3 message 1023. */
class Rtcm1023Entry implements Serializable {
    public double latResidual;
    public double lonResidual;
    public double heightResidual;

    public Rtcm1023Entry() {
    }

    /**
     * Arguments follow field order; all are double, so a swapped pair still compiles.
     */
    public Rtcm1023Entry(double latResidual, double lonResidual, double heightResidual) {
        this.latResidual = latResidual;
        this.lonResidual = lonResidual;
        this.heightResidual = heightResidual;
    }
}
