/*
 * Four trigger choices; a DataRequest carries one in its trigger field.
 */
package com.meldara.communication;

/** When a requested output is sent: once, on change, at an interval, or no longer. */
public enum Coordinate {
    once, onchanged, interval, cancel
}
