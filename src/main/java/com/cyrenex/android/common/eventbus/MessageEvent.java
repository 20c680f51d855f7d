/*
 * Carries one bus event: an int type, a text message, an optional extra object and a creation time
 * in milliseconds. The type-based constructors leave message and extra null, while those taking an
 * extra leave the type at 0. The Throwable form stores the throwable's text as the message.
 * Setters return the same instance so they can be chained, and clear resets every field so a
 * pooled event can be reused.
 */
package com.cyrenex.android.common.eventbus;

import com.qx.wz.util.WzUtils;

public class MessageEvent {

	public final static int TYPE_DEBUG = 1;
	public final static int TYPE_LOG_UPLOAD = 10;
	public static final int TYPE_NETWORK_FLOW=11;
	private int type;
	private String message;
	private Object extra;
	private long time;

	public MessageEvent() {
		this(0);
	}

	public MessageEvent(int type) {
		this(type, null);
	}

	public MessageEvent(int type, String message) {
		this(type, message, null);
	}

	public MessageEvent(int type, String message, Object extra) {
		this.type = type;
		this.message = message;
		this.extra = extra;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Unlike the other constructors, this one leaves time at 0 as well as type.
	 */
	public MessageEvent(Object extra) {
		this.extra = extra;
	}

	public MessageEvent(Object extra, String message) {
		this.extra = extra;
		this.message = message;
		this.time = System.currentTimeMillis();
	}

	public MessageEvent(Object extra, Throwable throwable) {
		this.extra = extra;
		if (throwable != null) {
			this.message = WzUtils.getThrowableMsg(throwable);
		}
		this.time = System.currentTimeMillis();
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public Object getExtra() {
		return extra;
	}

	public long getTime() {
		return time;
	}

	public void clear() {
		type = 0;
		message = null;
		extra = null;
		time = 0;
	}

	public MessageEvent setType(int type) {
		this.type = type;
		return this;
	}

	public MessageEvent setMessage(String message) {
		this.message = message;
		return this;
	}

	public MessageEvent setExtra(Object extra) {
		this.extra = extra;
		return this;
	}

	public MessageEvent setTime(long time) {
		this.time = time;
		return this;
	}
}
