/*
 * Provides the app's single EventBus with DebugLogData already registered, plus static debug
 * helpers. These turn a message and/or throwable into a TYPE_DEBUG event and also write it to
 * Ulog. Posting goes through getDefault, so the first debug call creates the bus.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import com.qx.wz.util.internal.Ulog;
import org.greenrobot.eventbus.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PopEventBus extends EventBus {

	/**
	 * volatile lets the double-checked locking in getDefault publish a fully registered bus to
	 * other threads.
	 */
	private static volatile PopEventBus defaultInstance;

	public static PopEventBus getDefault() {

		if (defaultInstance == null) {
			synchronized (PopEventBus.class) {
				if (defaultInstance == null) {
					// Published only once DebugLogData is registered.
					PopEventBus bus = new PopEventBus();
					bus.register(DebugLogData.getDefault());
					defaultInstance = bus;
				}
			}
		}
		return defaultInstance;
	}

	private PopEventBus() {

	}

	public static void debug(String msg) {
		debug(msg, null);
	}

	public static void debug(Throwable e) {
		debug(null, e);
	}

	public static void debug(String msg, Throwable e) {

		StringBuilder sb = new StringBuilder();
		// With an empty msg and a null e, the posted message is an empty string, which
		// DebugLogData.onEvent discards.
		if (!TextUtils.isEmpty(msg)) {
			sb.append(msg).append("\n");
		}
		if (e != null) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			sb.append(writer.toString());
		}
		getDefault().post(new MessageEvent(MessageEvent.TYPE_DEBUG, sb.toString()));
		// The throwable goes to Ulog.e whenever present; otherwise only the message is logged at
		// info level.
		if (e == null) {
			Ulog.i("PopEventBus", msg);
		} else {
			Ulog.e("PopEventBus", msg, e);
		}
	}

}
