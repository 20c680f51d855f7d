package com.meldara.communication;

import java.io.Serializable;

/**
 * clone() builds a new object field by field instead of calling super.clone(), so a new field must
 * be added there as well.
 */
class Attitude implements Serializable, Cloneable{
    /// <summary>
    /// 当前状态
    /// </summary>
    public int status;

    /// <summary>
    /// 卫星数量
    /// </summary>
    public int satelliteCount;

    /// <summary>
    /// 有效卫星数量
    /// </summary>
    public int validCount;

    /// <summary>
    /// 周
    /// </summary>
    public int week;

    public int solutionAge;

    /// <summary>
    /// 历元数量
    /// </summary>
    public int epochCount;

    /// <summary>
    /// 是否包含了速度值
    /// </summary>
    public boolean hasVelocity;

    /// <summary>
    /// 是否包含了高程
    /// </summary>
    public boolean hasHeight;

    /// <summary>
    /// 纬度
    /// </summary>
    public double latitude;

    /// <summary>
    /// 经度
    /// </summary>
    public double longitude;

    /// <summary>
    /// 高程
    /// </summary>
    public double altitude;

    /// <summary>
    /// 北向速度
    /// </summary>
    public double velocityNorth;

    /// <summary>
    /// 东向速度
    /// </summary>
    public double velocityEast;

    /// <summary>
    /// 天向速度
    /// </summary>
    public double velocityUp;
    public double geoidHeight;

    /**
     * Fixed 16 slots. clone() relies on both arrays having this same length.
     */
    public Rtcm1023Entry[] satellites = new Rtcm1023Entry[16];

    @Override
    public Object clone(){
        Attitude config = new Attitude();
        config.satelliteCount = this.satelliteCount;
        config.validCount = this.validCount;
        config.week = this.week;
        config.status = this.status;
        config.solutionAge = this.solutionAge;
        config.epochCount = this.epochCount;
        config.hasVelocity = this.hasVelocity;
        config.hasHeight = this.hasHeight;
        config.latitude = this.latitude;
        config.longitude = this.longitude;
        config.altitude = this.altitude;
        config.velocityNorth = this.velocityNorth;
        config.velocityEast = this.velocityEast;
        config.velocityUp = this.velocityUp;
        config.geoidHeight = this.geoidHeight;

        //deep copy of the entries
        for (int i = 0; i < satellites.length; i++) {
            if (satellites[i] != null) {
                Rtcm1023Entry t = new Rtcm1023Entry(satellites[i].first, satellites[i].second, satellites[i].third);
                config.satellites[i] = t;
            }
            else
                config.satellites[i] = null;
        }
        return config;
    }
}
