/*
 * Wraps bubble bias, data buffer and receiver info, each in a RealTimeData with its own delay.
 * flush resets all three.
 */
package com.meldara.communication;

import com.meldara.communication.object.BubbleBias;

class SettingsHolder {
	public RealTimeData<BubbleBias> bubbleBias = null;
	private RealTimeData<DataBuffer> dataBuffer;
	public RealTimeData<ReceiverInfo> receiverInfo = null;

	public SettingsHolder() {
		bubbleBias = new RealTimeData<BubbleBias>(new BubbleBias());
		bubbleBias.setDelay(5000);

		dataBuffer = new RealTimeData<DataBuffer>(new DataBuffer());
		dataBuffer.setDelay(10000);

		receiverInfo = new RealTimeData<ReceiverInfo>(new ReceiverInfo());
		receiverInfo.setDelay(10000);
	}

	public RealTimeData<DataBuffer> getDataBuffer() {
		return dataBuffer;
	}

	public Byte flag = null;

	public void flush() {
		// bubbleBias and receiverInfo are public and may be set to null, so they are checked.
		// dataBuffer is private and set in the constructor, so it is not.
		if (bubbleBias != null) {
			bubbleBias.reset();
		}
		dataBuffer.reset();
		if (receiverInfo != null) {
			receiverInfo.reset();
		}
	}
}
