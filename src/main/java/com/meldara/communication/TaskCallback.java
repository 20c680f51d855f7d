/*
 * Contract for one background job: request does the work, then onResult or onError reports its
 * outcome.
 */
package com.meldara.communication;

/**
 * With no arguments passed, arguments is an empty array, not null.
 */
interface TaskCallback {
	public Object request(Object... arguments);
	public void onResult(Object result, Object... arguments);
	public void onError(Exception e, Object... arguments);
}
