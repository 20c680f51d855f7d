/*
 * Callback contract: one call per cache lookup, per timed read, and per timed write with its size.
 */
package com.cyrenex.android.cache;

/**
 * Receives cache statistics: hits and misses, read times and write times with sizes.
 */
public interface CacheStatistics {

    void hitProportion(boolean hit);

    void readPerformace(long timeMs);

    void writePerformace(long timeMs, long size);
}
