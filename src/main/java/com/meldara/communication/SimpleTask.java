/*
 * Implements TaskCallback without doing any work: request returns null, onResult ignores its
 * result, and onError only logs the exception under a fixed tag.
 */
package com.meldara.communication;

class SimpleTask implements TaskCallback {
    @Override
    public Object request(Object... params) {
        return null;
    }

    @Override
    public void onResult(Object result, Object... params) {

    }

    @Override
    public void onError(Exception e, Object... params) {
        CommLogger.logError(e, "SimpleTask -> onException");
    }
}
