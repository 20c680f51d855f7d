/*
 * The pool works as a stack: release pushes and get polls the head, so the most recently released
 * instance is handed out first.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayDeque;

/**
 * A thread-safe pool of reusable objects. get() hands out a released instance, or a new one made
 * through the class's no-arg constructor.
 */
public class ObjectPool<T> {

    private final ArrayDeque<T> mFree = new ArrayDeque<>();

    public T get(Class<T> clazz) {
        synchronized (mFree) {
            T t = mFree.poll();
            if (t != null) {
                return t;
            }
        }
        // Construction runs outside the lock, so other threads are not held while it runs.
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including a missing or private no-arg constructor or one
            // that throws, surfaces as IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException(clazz.getName() + " has no usable no-arg constructor", e);
        }
    }

    public void release(T t) {
        // Null is ignored because ArrayDeque rejects null elements. Duplicates are not checked, so
        // one instance released twice is handed out twice.
        if (t == null) {
            return;
        }
        synchronized (mFree) {
            mFree.push(t);
        }
    }
}
