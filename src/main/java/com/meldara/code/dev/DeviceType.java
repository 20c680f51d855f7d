/*
 * Maps device models to three-digit codes and display labels, and sorts each model's storage into
 * a kind. toString returns the code rather than the constant name, so value and GetDeviceType look
 * models up by code. For an empty or unknown code, value throws while GetDeviceType returns null;
 * GetStorageType picks Chip, ROM or None from the code.
 */
package com.meldara.code.dev;

import android.text.TextUtils;

public enum DeviceType {
	// 未初始化
	UnKnow("000", "未初始化"),

	// Qpad系列
	QpadX3("001", "Qpad X3"),
	QpadX3R("002", "Qpad X3(R)"),
	QpadX3I("003", "Qpad X3(I)"),
	QpadX3T("004", "Qpad X3(T)"),
	QpadX3T2D("005", "Qpad X3(T*2D)"),
	QpadX3P("006", "Qpad X3(P)"),
	QpadX3CM("007", "Qpad X3(CM)"),
	QpadX3DM("008", "Qpad X3(DM)"),
	QpadX3SM("009", "Qpad X3(SM)"),
	QpadX5("010", "Qpad X5"),

	// Qmini系列
	QminiA3("011", "Qmini A3"),
	QminiA5T("012", "Qmini A5T"),
	QminiA7T("013", "Qmini A7T"),
	QminiA3T("014", "Qmini A3(B)T"),
	QminiA1("020", "Qmini A1"),
	iHand20("021", "iHand 20"),
	iHand19("022", "iHand 19"),
	iHand20s("023", "iHand20s"),
	iHand30("024", "iHand 30"),
	QminiA5("025", "Qmini A5"),
	QminiA7("026", "Qmini A7"),
	QminiA3B("027", "Qmini A3(B)"),

	Qstar5("030", "Qstar 5"),
	Qstar8("031", "Qstar 8"),

	QminiA6("040", "Qmini A6"),

	QpadX3TD("051", "Qpad X3(TD)"),
	QpadX3RTD("052", "Qpad X3(R)(TD)"),
	QpadX3ITD("053", "Qpad X3(I)(TD)"),
	QpadX3TTD("054", "Qpad X3(T)(TD)"),
	QpadX3T2DTD("055", "Qpad X3(T*2D)(TD)"),
	QpadX3CMTD("057", "Qpad X3(CM)(TD)"),
	QpadX3DMTD("058", "Qpad X3(DM)(TD)"),
	QpadX3HRTD("056", "Qpad X3(HR)(TD)"),
	QpadX3HITD("059", "Qpad X3(HI)(TD)"),
	QpadX3HTTD("060", "Qpad X3(HT)(TD)"),
	QpadX3HT2DTD("065", "Qpad X3(HT*2D)(TD)"),
	;
	
	/**
	 * The sign is the lookup key for value, GetDeviceType and GetStorageType, so each constant
	 * needs its own code. Declaration order does not follow code order (QpadX3HRTD is 056 but
	 * comes after 058), and no lookup depends on that order.
	 */
	DeviceType(String sign, String name) {
		mSign = sign;
		mLabel = name;
	}

	public String toString() {
		return mSign;
	}

	public String getLabel() {
		return mLabel;
	}

	/**
	 * Scans values() and compares against toString, so value("026") gives QminiA7; a null, empty
	 * or unmatched code ends in IllegalArgumentException.
	 */
	public static DeviceType value(String sign) {
		if (!TextUtils.isEmpty(sign)) {
			for (DeviceType v : DeviceType.values()) {
				if (sign.equals(v.toString())) {
					return v;
				}
			}
		}
		throw new IllegalArgumentException();
	}
	/**
	 * Same search as value, but a null, empty or unmatched code yields null, so callers must check
	 * the result.
	 */
	public static DeviceType GetDeviceType(String Sign) {
		
		if (!TextUtils.isEmpty(Sign)) {
			for (DeviceType v : DeviceType.values()) {
				if (Sign.equals(v.toString())) {
					return v;
				}
			}
			
			return null;
		}
		return null;
	}
	 
	
	//获取存储类型
	public StorageType GetStorageType() {
	// Codes are compared as whole strings, so "65" would not match "065". For example,
	// QpadX3HT2DTD (065) gives Chip, QminiA1 (020) gives ROM, and UnKnow (000) is in neither list
	// and gives None.
	if(mSign.equals("001") || mSign.equals("002") || mSign.equals("003")|| mSign.equals("004")
				|| mSign.equals("005")	|| mSign.equals("006") || mSign.equals("007")
				|| mSign.equals("008")	|| mSign.equals("009") || mSign.equals("010")
				|| mSign.equals("012")	|| mSign.equals("013") || mSign.equals("014")
				|| mSign.equals("024") || mSign.equals("025") || mSign.equals("026")
				|| mSign.equals("027") || mSign.equals("030")|| mSign.equals("031")
				
				|| mSign.equals("051") || mSign.equals("052") || mSign.equals("053")
				|| mSign.equals("054") || mSign.equals("055")|| mSign.equals("056")
				|| mSign.equals("057") || mSign.equals("058") || mSign.equals("059")
				|| mSign.equals("060") || mSign.equals("061")|| mSign.equals("062")
				|| mSign.equals("063") || mSign.equals("064")|| mSign.equals("065")
				) {
				return StorageType.Chip ;
		} else if(mSign.equals("011") || mSign.equals("020") || mSign.equals("021")
				|| mSign.equals("022")	|| mSign.equals("023") || mSign.equals("040")
				) {
			return StorageType.ROM ;
		}
		return StorageType.None;
	}

	String mSign;
	String mLabel;
}
