/*
 * Keeps the most recent receiver data of seven kinds, from position and satellites to attitude,
 * each in a RealTimeData wrapper created once in the constructor with a freshly built empty value
 * and a delay set per kind. Getters hand out those same wrappers, and the two setters replace only
 * the wrapped value. clearAll, refreshAll and releaseAll apply reset, notifyUpdate and resetData
 * respectively to all seven wrappers in the same order.
 */
package com.meldara.communication;

import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 接收机数据缓存管理对象
 * </p>
 * <p>
 * 将接收机返回的各项信息保存在高速缓存中，即在下一次更新前保持数据
 * </p>
 * <p>
 * 定义了数据缓存区的数据及查询、刷新、释放等操作功能
 * </p> 
 * 
 *
 */
class StatusCache implements Serializable
{
	/**
	 * 序列化用
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 接收机当前位置点信息
	 */
	private RealTimeData<GpsPoint> gpsPoint;
	/**
	 * 接收机卫星信息
	 */
	private RealTimeData<ConcurrentHashMap<Integer, Satellite>> satellites;
	/**
	 * 接收机星历信息
	 */
	private RealTimeData<ProtocolConfig> ephemeris;
	/**
	 * 接收机校钟信息
	 */
	private RealTimeData<ClockRecord> clockData;
	/**
	 * 高程异常信息
	 */
	private RealTimeData<AltitudeRecord> altitudeData;
	/**
	 * 输出协议状态信息
	 */
	private RealTimeData<DeviceProtocol> protocolState;
	/**
	 * 接收机IMU信息
	 */
	private RealTimeData<Attitude> receiverBuffer;
	/**
	 * 是否活动
	 */
	protected boolean active = true;
	/**
	 * 详细输出
	 */
	public boolean verbose = false;
	/**
	 * 构造方法
	 */
	public StatusCache()
	{
		// Wrappers are created only here and never reassigned, so every getter returns a non-null
		// wrapper for the life of the cache.
		gpsPoint = new RealTimeData<GpsPoint>(new GpsPoint());
		satellites = new RealTimeData<ConcurrentHashMap<Integer, Satellite>>(new ConcurrentHashMap<Integer, Satellite>());
		ephemeris = new RealTimeData<ProtocolConfig>(new ProtocolConfig());
		clockData = new RealTimeData<ClockRecord>(new ClockRecord());
		altitudeData = new RealTimeData<AltitudeRecord>(new AltitudeRecord());
		protocolState = new RealTimeData<DeviceProtocol>(new DeviceProtocol());
		receiverBuffer = new RealTimeData<Attitude>(new Attitude());
		// Position, satellites and clock each get their own delay; the remaining four all get -1.
		gpsPoint.setDelay(5000);
		satellites.setDelay(6000);
		ephemeris.setDelay(-1);
		clockData.setDelay(4995);
		altitudeData.setDelay(-1);
		protocolState.setDelay(-1);
		receiverBuffer.setDelay(-1);
	}

	/**
	 * 获取接收机当前位置点信息(RealTimeData对象)
	 */
	public RealTimeData<GpsPoint> getGpsPoint()
	{
		if(active)
		{
			
		}
		
		return gpsPoint;
	}
	/**
	 * 获取接收机卫星信息(RealTimeData对象)
	 */
	public RealTimeData<ConcurrentHashMap<Integer, Satellite>> getSatellites()
	{
		return satellites;
	}
	
	/**
	 * Assigns the wrapper's value field instead of replacing the wrapper, so code holding the
	 * RealTimeData from getSatellites sees the new map.
	 */
	public void setSatellites(ConcurrentHashMap<Integer, Satellite> satellites){
	    this.satellites.value = satellites;
	}
	
	/**
	 * 获取接收机星历信息(RealTimeData对象)
	 */
	public RealTimeData<ProtocolConfig> getEphemeris()
	{
	    return ephemeris;
	}
	/**
	 * 获取接收机校钟信息(RealTimeData对象)
	 */
	public RealTimeData<ClockRecord> getClockData()
	{
	    return clockData;
	}
	/**
	 * 获取高程异常信息(RealTimeData对象)
	 */
	public RealTimeData<AltitudeRecord> getAltitudeData()
	{
	    return altitudeData;
	}
    
    /**
     * Same pattern as setSatellites: the wrapper returned by getAltitudeData stays the same object
     * and now holds record.
     */
    public void setAltitudeData(AltitudeRecord record){
        this.altitudeData.value = record;
    }
    
	/**
	 * 获取输出协议状态信息(RealTimeData对象)
	 */
	public RealTimeData<DeviceProtocol> getProtocolState()
	{
	    return protocolState;
	}
	/**
	 * 获取接收机IMU信息
	 */
	public RealTimeData<Attitude> getReceiverBuffer()
	{
	    return receiverBuffer;
	}
	/**
	 * 清除所有数据列表的数据
	 */
	public void clearAll()
	{
		// No wrapper is replaced, so references obtained from the getters stay valid after
		// clearing.
		gpsPoint.reset();
		satellites.reset();
		ephemeris.reset();
		clockData.reset();
		altitudeData.reset();
		protocolState.reset();
		receiverBuffer.reset();
	}
	/**
	 * 刷新所有数据列表的数据
	 */
	public void refreshAll()
	{
		gpsPoint.notifyUpdate();
		satellites.notifyUpdate();
		ephemeris.notifyUpdate();
		clockData.notifyUpdate();
		altitudeData.notifyUpdate();
		protocolState.notifyUpdate();
		receiverBuffer.notifyUpdate();
	}
	/**
	 * 释放所有数据列表的数据
	 */
	public void releaseAll()
	{
		gpsPoint.resetData();
		satellites.resetData();
		ephemeris.resetData();
		clockData.resetData();
		altitudeData.resetData();
		protocolState.resetData();
		receiverBuffer.resetData();
	}

}
