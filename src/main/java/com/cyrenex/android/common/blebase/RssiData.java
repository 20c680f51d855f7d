/*
 * Mutable holder with public fields; both are zero after the empty constructor.
 */
package com.cyrenex.android.common.blebase;

/**
 * One RSSI sample and the time in milliseconds it was taken.
 */
public class RssiData {
	public double rssi;
	public long time;

	public RssiData() {
	}
}
