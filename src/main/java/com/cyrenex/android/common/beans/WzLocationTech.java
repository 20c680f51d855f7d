/*
 * Location solution types with numeric ids 1 to 9 and matching names; declaration order differs
 * from id order, so ordinal() is not the id and lookups go through valueOf(int).
 */
package com.cyrenex.android.common.beans;

public enum WzLocationTech {
	FINGERPRINT(2, "FINGERPRINT"),				//指纹解决方案
	INERTIAL(3, "INERTIAL"),					//惯导解决方案
	SERVER(4, "SERVER"),						//服务器解决方案
	RANDOM(7, "RANDOM"),						//数据随机解决方案
	
	GNSS(1, "GNSS"),							//GNSS原生解决方案
	CHIP_DIFF(5, "CHIP_DIFF"),					//定位差分设备解决方案
	SDK_DIFF(6, "SDK_DIFF"),					//定位差分SDK解决方案
	RTK(8, "RTK"),							//定位差分RTK設備
	WALKINERTIAL(9, "WALKINERTIAL");			//定位SDK惯导步行设备
	
	private int id;
	private String name;
	private WzLocationTech(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}

	public static WzLocationTech valueOf(int id) {
		for (WzLocationTech wzLocationTech : WzLocationTech.values()) {
			if (wzLocationTech.id == id)
				return wzLocationTech;
		}
		// Ids outside 1 to 9 throw IllegalArgumentException.
		throw new IllegalArgumentException();
	}
}
