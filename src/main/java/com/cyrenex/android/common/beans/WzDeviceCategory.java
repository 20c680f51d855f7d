/*
 * Device categories with a numeric id and a name string equal to the constant name; valueOf(int)
 * looks them up by id.
 */
package com.cyrenex.android.common.beans;

public enum WzDeviceCategory {
	RTK(1,"RTK"),
	PHONE(2,"PHONE"),
	SDK_DIFF_BOX(3,"SDK_DIFF_BOX"),
	CHIP_DIFF_BOX(4,"CHIP_DIFF_BOX"),
        IPHONE(5,"IPHONE");
	
	private int id;
	private String name;
	
	private WzDeviceCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public static WzDeviceCategory valueOf(int id) {
		for (WzDeviceCategory wzDeviceCategory : WzDeviceCategory.values()) {
			if (wzDeviceCategory.id == id)
				return wzDeviceCategory;
		}
		// Ids other than 1 to 5 throw instead of returning null.
		throw new IllegalArgumentException();
	}
}
