/*
 * Reads GNSS data through Android's location service rather than a serial link. open() starts GPS
 * updates and registers two NMEA listener forms, and every sentence passes through onNmeaReceived,
 * which forwards it to the INmeaListener objects. On the first sentence a QpadX5 with a data port
 * is sent "log version", and later sentences are then checked for up to three seconds to set
 * CommManager.moduleType. write() sends bytes to the device's diff port, which is fetched lazily
 * and released by close().
 */
package com.meldara.communication;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.meldara.code.dev.SerialPort;
import com.meldara.communication.listener.INmeaListener;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumModuleType;
import com.meldara.communication.object.GNSSDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通过系统驱动访问GNSS模块
 */
@SuppressWarnings("deprecation")
class AndroidComm extends Communication implements GpsStatus.NmeaListener, LocationListener,Serializable {

	private Context ctx = null;
	// 当前设备
	private GNSSDevice device = GNSSDevice.getDefualtDevice();
	// 是否已经检测模块
	private boolean hasCheckMoudle = false;
	// 判断DM模块的最长等待时间，3秒
	private final static int FINAL_CHECK_MOUDLE_WAIT_TIME = 3000;
	// 发送“log version”命令的时间
	private long checkMoudleTime = 0;
	// 是否判断DM模块的标志
	private boolean waitDMResponse = false;

	/**
	 * Null until open() and again after close(); close() checks it before unregistering.
	 */
	private android.location.LocationManager locationManager;

	/**
	 * Adapter for the newer NMEA callback that swaps the argument order, so both listener forms
	 * share one path.
	 */
	private final OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			onNmeaReceived(timestamp, message);
		}
	};
	
	// 数据监听器集合
	private List<INmeaListener> dataListeners = new ArrayList<INmeaListener>();

	/**
	 * 添加一个数据监听
	 * 
	 * @param listener
	 *            监听器
	 */
	public void addDataListener(INmeaListener listener) {
		// Null and already-registered listeners are ignored, so no listener gets the same sentence
		// twice from this list.
		if (listener != null && !dataListeners.contains(listener)) {
			dataListeners.add(listener);
		}
	}

	/**
	 * 删除一个数据监听
	 * 
	 * @param listener
	 *            监听器
	 */
	public void removeDataListener(INmeaListener listener) {
		if (listener != null && dataListeners.contains(listener)) {
			dataListeners.remove(listener);
		}
	}

	/**
	 * 构造通信
	 * @param context
	 */
	public AndroidComm(@NonNull Context context) {
		ctx = context.getApplicationContext();
	}

	@Override
	public boolean open() {
		mIsOpen=false;
		locationManager = (android.location.LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
			// Zero minTime and minDistance ask for every fix; the fixes themselves are discarded
			// by the empty onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			locationManager.addNmeaListener(this);
			// The GpsStatus form above does nothing on API 30+; sentences arrive through this one.
			locationManager.addNmeaListener(nmeaMessageListener, new Handler(Looper.getMainLooper()));
			mIsOpen=true;
		}
		return mIsOpen;
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		if(TextUtils.isEmpty(nmea)){
			return;
		}
		// Active only while a probe is pending. Example: a probe sent at 10000 ms and a sentence
		// at 13500 ms give 3500 > 3000, so the wait ends with moduleType untouched. A sentence
		// with OEM615 or OEM617 but neither 0G050 nor 0G550 also ends the wait without setting a
		// type.
		if (waitDMResponse) {
			long curTime = new Date().getTime();
			if (curTime - checkMoudleTime > FINAL_CHECK_MOUDLE_WAIT_TIME) {// 超时
				waitDMResponse=false;
			} else if(nmea.contains("OEM615") || nmea.contains("OEM617")) {
				if (nmea.contains("0G050")){
					CommManager.moduleType=EnumModuleType.CM_Without_Static;
				} else if (nmea.contains("0G550")){
					CommManager.moduleType=EnumModuleType.CM_With_Static;
				}
				waitDMResponse=false;
			} else if (nmea.contains("BX220")) {
				CommManager.moduleType=EnumModuleType.DM;
				waitDMResponse=false;
			}
		}

		// Sentences used by the module check above are forwarded too.
		for (INmeaListener listener : dataListeners) {
			if (listener != null) {
				listener.onReceived(nmea);
			}
		}

		// Runs once per instance: the flag is set even when the device doesn't qualify or the
		// write fails, and close() leaves it set, so reopening sends no new probe. Replies are
		// checked from the next sentence on.
		if (!hasCheckMoudle) {
			if (device != null && device.isQpadX5() && device.getDataPort() != null) {
				try {
					device.getDataPort().writeLine("log version");
					checkMoudleTime = new Date().getTime();
					waitDMResponse = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			hasCheckMoudle = true;
		}
	}

	@Override
	public boolean reconnect() {
		close();
		return open();
	}

	private SerialPort serialPort=null;
	@Override
	public void close() {
		// Releasing the cached port makes the next write() fetch it from the default device again.
		if(serialPort != null){
			serialPort.close();
			serialPort = null;
		}
		if(locationManager != null){
			locationManager.removeUpdates(this);
			locationManager.removeNmeaListener(this);
			locationManager.removeNmeaListener(nmeaMessageListener);
		}
		locationManager = null;
		mIsOpen = false;
	}

	@Override
	public boolean write(byte[] buffer, int offset, int length) {
		// A null or empty buffer and a closed link both give false; offset and length go to the
		// port as given.
		if (buffer == null || buffer.length < 1) {
			return false;
		}
		if (!mIsOpen) {
			return false;
		}
		try {
			if (serialPort == null) {
				// Looks up the default device afresh rather than using the field, then caches its
				// diff port.
				GNSSDevice device = GNSSDevice
						.getDefualtDevice();
				if (device == null) {
					return false;
				}
				serialPort = device.getDiffPort();
			}
			if (serialPort == null) {
				return false;
			}
			serialPort.write(buffer, offset, length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public InputStream getInputStream() {
		// No stream access; data reaches callers only through the NMEA listeners.
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public String getDeviceSetting() {
		return EnumDeviceType.SYSTEM.name();
	}

	@Override
	public boolean setDeviceSetting(String settings) {
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
