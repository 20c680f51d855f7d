/*
 * Single-method callback; an implementation must accept a null aid.
 */
package com.ut.device;

/**
 * Receives the aid from UTDevice.getAidAsync; null when the aid service gave none.
 */
public interface AidCallback {
    void onAid(String aid);
}
