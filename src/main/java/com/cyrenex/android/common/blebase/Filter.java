/*
 * Single-method contract; each call takes one raw sample and returns one value.
 */
package com.cyrenex.android.common.blebase;

/**
 * Smooths a stream of samples: each call takes one sample and returns the filtered value.
 */
public interface Filter {
	double doFilter(double data);
}
