/*
 * Plain holder with public fields; it reads false and null until filled.
 */
package com.meldara.code.dev;

import java.util.Date;

/**
 * A handheld's registration record as read from the native store or the NVRAM block.
 */
public class ZHDCode {
	public boolean checked;
	public String device;
	public Date deadline;
	public DeviceType type;
}
