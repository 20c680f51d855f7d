/*
 * Holds one set of origin, extent, mean offset and flag values together with up to 16 residual
 * entries, and can be serialized or cloned. clone builds a new instance field by field and gives
 * it its own residual entries, so changes to the copy's entries never reach the source.
 */
package com.meldara.communication;

import java.io.Serializable;

class Attitude implements Serializable, Cloneable{
    /// <summary>
    /// 当前状态
    /// </summary>
    public int systemId;

    /// <summary>
    /// 卫星数量
    /// </summary>
    public int horizontalInterpolation;

    /// <summary>
    /// 有效卫星数量
    /// </summary>
    public int verticalInterpolation;

    /// <summary>
    /// 周
    /// </summary>
    public int horizontalQuality;

    public int verticalQuality;

    /// <summary>
    /// 历元数量
    /// </summary>
    public int mjd;

    /// <summary>
    /// 是否包含了速度值
    /// </summary>
    public boolean horizontalShiftFlag;

    /// <summary>
    /// 是否包含了高程
    /// </summary>
    public boolean verticalShiftFlag;

    /// <summary>
    /// 纬度
    /// </summary>
    public double originLat;

    /// <summary>
    /// 经度
    /// </summary>
    public double originLon;

    /// <summary>
    /// 高程
    /// </summary>
    public double extentLat;

    /// <summary>
    /// 北向速度
    /// </summary>
    public double extentLon;

    /// <summary>
    /// 东向速度
    /// </summary>
    public double meanLatOffset;

    /// <summary>
    /// 天向速度
    /// </summary>
    public double meanLonOffset;
    public double meanHeightOffset;

    /**
     * Fixed at 16 slots, and unused slots stay null. clone walks this array's length but writes
     * into the copy's own 16-slot array, so this field must keep a 16-slot array.
     */
    public Rtcm1023Entry[] residuals = new Rtcm1023Entry[16];

    @Override
    public Object clone(){
        // Built with the no-arg constructor rather than super.clone, so every field is copied by
        // hand below. A field added to the class but not listed here comes back at its default
        // value in the copy.
        Attitude config = new Attitude();
        config.horizontalInterpolation = this.horizontalInterpolation;
        config.verticalInterpolation = this.verticalInterpolation;
        config.horizontalQuality = this.horizontalQuality;
        config.systemId = this.systemId;
        config.verticalQuality = this.verticalQuality;
        config.mjd = this.mjd;
        config.horizontalShiftFlag = this.horizontalShiftFlag;
        config.verticalShiftFlag = this.verticalShiftFlag;
        config.originLat = this.originLat;
        config.originLon = this.originLon;
        config.extentLat = this.extentLat;
        config.extentLon = this.extentLon;
        config.meanLatOffset = this.meanLatOffset;
        config.meanLonOffset = this.meanLonOffset;
        config.meanHeightOffset = this.meanHeightOffset;

        //deep copy of the entries
        for (int i = 0; i < residuals.length; i++) {
            // Null slots stay null. Every other slot gets a new Rtcm1023Entry built from the
            // source entry's three residual values, so the copy and the source share no entry
            // object.
            if (residuals[i] != null) {
                config.residuals[i] = new Rtcm1023Entry(residuals[i].latResidual, residuals[i].lonResidual, residuals[i].heightResidual);
            }
            else
                config.residuals[i] = null;
        }
        return config;
    }
}
