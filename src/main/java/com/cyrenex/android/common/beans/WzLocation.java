/*
 * Abstract Location base that is Serializable and raw Comparable; subclasses supply a tech id, the
 * original Location and a string extra map.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;

import java.io.Serializable;
import java.util.Map;

public abstract class WzLocation extends Location implements Serializable, Comparable{
	public WzLocation(String provider) {
		super(provider);
	}
	
	public WzLocation(Location location) {
		super(location);
	}
	
	/**
	 * 返回解决方案
	 */
	public abstract int getTech();
	
	/**
	 * 返回原始位置
	 */
	public abstract Location getOriginalLocation();
	
	public abstract Map<String, String> getExtraMap();
}
