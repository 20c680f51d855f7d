/*
 * Buffers recent RSSI readings per beacon name and turns them into a compact report string.
 * addDeviceRssi runs each reading through a per-beacon Filter and keeps a short list of
 * timestamped results, while an update-time map records when each beacon was last heard.
 * getRssiMap averages only samples younger than FILTER_INTERVAL, drops weak beacons and then
 * empties every map, so each report covers readings added since the previous non-empty one.
 * Mutating methods lock on the singleton instance.
 */
package com.cyrenex.android.common.blebase;

import com.qx.wz.util.internal.Ulog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRssiDataMap {
	
	

	private LocalRssiDataMap() {		
	}

	private static LocalRssiDataMap instance = new LocalRssiDataMap();
	/**
	 * Trim threshold: once a list reaches this size its oldest sample is dropped, so lists hold at
	 * most four samples between calls.
	 */
	static final int MaxList = 5;
	/**
	 * Averages at or below this dBm value are left out of the report.
	 */
	private static final int MIN_SIGNAL = -93;
	private static final int FILTER_INTERVAL = 5000;
	private static final String tag = "LocalRssiDataMap";
	private static final int MAX_DEVICE_RSSI_COUNT = 4;
	private static final long MAX_ALIVE_TIME = 10000;
	/**
	 * Added before filtering and subtracted after, so the filter sees positive values; with
	 * DummyFilter the stored value equals the input.
	 */
	private static final int addedValue = 200;
	private double constantVoltage = 140;
	private double measurementNoise = .1;
	private double processNoise = 0.01;
	public static final int BleScanPerTime = 300;
	private DecimalFormat df = new DecimalFormat("#0.000");

	public void run() {
		for (;;) {
			try {
				Thread.sleep(FILTER_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static LocalRssiDataMap getInstance() {
		return instance;
	}

	private Map<String, ArrayList<RssiData>> deviceRssiList = new Hashtable<String, ArrayList<RssiData>>();
	private Map<String, Date> deviceRssiUpdateTime = new ConcurrentHashMap<String, Date>();		
	private Map<String, Filter> kalmanFilterMap = new Hashtable<String, Filter>();
		
		
	protected void clearHisRssi() {
		HashMap<String, Date> copy = new HashMap<String, Date>(deviceRssiUpdateTime);
		for (String device : copy.keySet()) {
			Date date = deviceRssiUpdateTime.get(device);
			if (System.currentTimeMillis() - date.getTime() > FILTER_INTERVAL) {
				Ulog.d(tag, "清理失效信标:" + device);
				deviceRssiList.remove(device);
				deviceRssiUpdateTime.remove(device);
			}
		}
		deviceRssiUpdateTime.clear();
	}
	
	public void addDeviceRssi(String name, Double rssi) {
		synchronized(this) {
			// Unboxes rssi, so a null reading throws NullPointerException. Example: -70 becomes
			// 130, the filter returns 130, and -70 is stored.
			rssi += addedValue;
			ArrayList<RssiData> list = deviceRssiList.get(name);
			double result = 0.0d;
			long timestamp = System.currentTimeMillis();
			// The first reading for a name creates its list and filter, and records the update
			// time so pruning can find the beacon.
			if (list == null) {
				list = new ArrayList<RssiData>();
				Filter filter = new DummyFilter(constantVoltage, measurementNoise, processNoise);
				result = filter.doFilter(rssi);
				result -= addedValue;
				RssiData data = new RssiData();
				data.rssi = result;
				data.time = timestamp;
				list.add(data);
				kalmanFilterMap.put(name, filter);
				deviceRssiList.put(name, list);
				deviceRssiUpdateTime.put(name, new Date());
				return;
			}
			Filter filter = kalmanFilterMap.get(name);
			result = filter.doFilter(rssi);
			result -= addedValue;
			RssiData data = new RssiData();
			data.rssi = result;
			data.time = timestamp;
			list.add(data);
			// Example: the fifth add grows the list to 5, so index 0 goes and four remain.
			if (list.size() >= MaxList) {
				list.remove(0);
			}
			deviceRssiUpdateTime.put(name, new Date());
		}
	}

	/**
	 * Drops a beacon from all three maps once it has gone more than MAX_ALIVE_TIME without a
	 * reading.
	 */
	public void removeOldDevices() {
		synchronized (this) {
			// Iterates a copy so entries can be removed from the live maps during the loop.
			Set<Map.Entry<String, Date>> entries = new HashSet<Map.Entry<String, Date>>(deviceRssiUpdateTime.entrySet());
			for (Map.Entry<String, Date> entry : entries) {
				if (entry.getValue().before(new Date(System.currentTimeMillis() - MAX_ALIVE_TIME))) {
					deviceRssiUpdateTime.remove(entry.getKey());
					deviceRssiList.remove(entry.getKey());
					kalmanFilterMap.remove(entry.getKey());
				}
			}
		}
	}
	
	private synchronized void clearRssiMap(){
		deviceRssiList.clear();
		deviceRssiUpdateTime.clear();
		kalmanFilterMap.clear();
	}

	public String getRssiMap() {

		Map<String, Double> bleRssis = new Hashtable<String, Double>();
		StringBuffer buffer = new StringBuffer();

		synchronized (this) {
			// Only samples newer than FILTER_INTERVAL count; a beacon with none gets no entry
			// rather than a zero average.
			for (String beacon : deviceRssiList.keySet()) {
				ArrayList<RssiData> val = deviceRssiList.get(beacon);

				List<RssiData> samples = new ArrayList<RssiData>(val);
				
				double sumRssi = 0;
				
				int counter = 0;
				long currentTime = new Date().getTime();
				long commonTime = Long.MAX_VALUE;
				for (RssiData data : samples) {
					if (currentTime - data.time < FILTER_INTERVAL) 
					{
						sumRssi += data.rssi;
						counter++;
						if (data.time < commonTime) {
							commonTime = data.time;
						}
					}
					
				}

				double rssi = 0;
				if (counter > 0) {
					// Example: recent samples -70 and -75 average to -72.5.
					rssi = sumRssi / counter;
					bleRssis.put(beacon, rssi);
				}
			}
		}



		List<Map.Entry<String, Double>> entries = new ArrayList<Map.Entry<String, Double>>(
				bleRssis.entrySet());		
		int len = entries.size();

		for (int i = 0; i < len; i++) {
			String beacon = entries.get(i).getKey();
			double val = entries.get(i).getValue();
			// The cast truncates toward zero, so -72.5 is reported as -72.
			int intRssi = (int)val;
			
			// 如果信号小于参数值，则不报
			if (val > MIN_SIGNAL) {
				buffer.append(beacon + "#" + intRssi + "$");
			}
		}
		// An empty report returns early and leaves the buffered samples in place for the next
		// call.
		if(buffer.length() <= 1)
		{
			Ulog.i("ROCK getRssiMap", "空的\n");
			return "";
		}
		String result = buffer.toString();
		// Strips the trailing "$", giving for example "A#-72$B#-80" for two beacons.
		String ans = result.substring(0, result.length() - 1);	
		// Every beacon's samples, times and filters are discarded once a report is produced.
		clearRssiMap();
		Ulog.i("ROCK getRssiMap", ans + "\n");
		return ans;
		
	}
}
