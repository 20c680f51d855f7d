/*
 * Mutable coordinate pair with public fields; the no-argument constructor leaves both at 0.0.
 */
package com.taobao.aliglmap.mapcore;

/**
 * A point in the search graph's coordinates, read by the native library.
 */
public class GraphPoint {
	public double x;
	public double y;

	public GraphPoint() {
	}

	public GraphPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
