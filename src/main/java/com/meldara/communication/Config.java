/*
 * Holds two shared constants. The class cannot be instantiated because its only constructor is
 * private.
 */
package com.meldara.communication;

/**
 * Constants shared by the device classes.
 */
public final class Config {
    /** Board or ZDA times before this year are not valid. */
    public static final int minValidYear = 2009;
    /** Period of the receiver heartbeat, in milliseconds. */
    public static final int heartbeatInterval = 5000;

    private Config() {
    }
}
