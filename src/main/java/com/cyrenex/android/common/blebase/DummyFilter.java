/*
 * Passes each sample through unchanged; constructor arguments are accepted and ignored.
 */
package com.cyrenex.android.common.blebase;

public class DummyFilter implements Filter{

	@Override
	public double doFilter(double data) {
		return data;
	}

	public DummyFilter(double original, double measurementNoise, double processNoise){}
}
