/*
 * Public mutable fields and no constructor logic: unset strings stay null and unset coordinates
 * stay 0.0.
 */
package com.taobao.aliglmap.mapcore;

/**
 * A point of interest from the search graph: its name, classify code and graph coordinates. The
 * native library fills the fields.
 */
public class POIInfo {
	public String name;
	public String classifyCode;
	public double x;
	public double y;
}
