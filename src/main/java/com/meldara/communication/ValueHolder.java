/*
 * The public mutable field lets a callee replace what the caller reads afterwards.
 */
package com.meldara.communication;

/**
 * A value handed in and out of a call (an out parameter).
 */
public class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
