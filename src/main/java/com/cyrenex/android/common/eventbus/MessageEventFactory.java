/*
 * Hands out MessageEvent instances reused from an ObjectPool instead of building new ones. Every
 * obtain overload goes through the private four-argument form, which sets type, message, extra and
 * time each time. Values from a recycled event therefore never carry over.
 */
package com.cyrenex.android.common.eventbus;

import com.cyrenex.android.common.util.ObjectPool;
import com.qx.wz.util.WzUtils;

public class MessageEventFactory {

	private static ObjectPool<MessageEvent> sPool = new ObjectPool<>();

	public static MessageEvent obtain(int type) {
		return obtain(type, null);
	}

	public static MessageEvent obtain(int type, String message) {
		return obtain(type, message, null, null);
	}

	public static MessageEvent obtain(Object extra) {
		return obtain(0, null, extra, null);
	}

	public static MessageEvent obtain(Object extra, String message) {
		return obtain(0, message, extra, null);
	}

	public static MessageEvent obtain(Object extra, Throwable throwable) {
		return obtain(0, null, extra, throwable);
	}

	private static MessageEvent obtain(int type, String message, Object extra, Throwable throwable) {
		MessageEvent me = sPool.get(MessageEvent.class);
		if (throwable != null) {
			// A throwable's text replaces any message argument.
			message = WzUtils.getThrowableMsg(throwable);
		}
		me.setType(type).setMessage(message).setExtra(extra).setTime(System.currentTimeMillis());
		return me;
	}

	public static void release(MessageEvent me) {
		if (me == null)
			return;

		// clear runs before the event goes back to sPool, so a caller that still holds the
		// reference sees zeroed fields.
		me.clear();
		sPool.release(me);
	}
}
