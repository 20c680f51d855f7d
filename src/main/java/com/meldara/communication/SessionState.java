/*
 * Holds the receiver info and server config for a session. Both start as fresh defaults, and the
 * setters replace them whole.
 */
package com.meldara.communication;

class SessionState {

	public final ReceiverInfo getReceiverInfo() {
		return receiverInfo;
	}
	public final void setReceiverInfo(ReceiverInfo value) {
		receiverInfo = value;
	}
	private ReceiverInfo receiverInfo = new ReceiverInfo();

	public final DiffServerConfig getServerConfig() {
		return serverConfig;
	}
	public final void setServerConfig(DiffServerConfig value) {
		serverConfig = value;
	}
	private DiffServerConfig serverConfig = new DiffServerConfig();

	private ReservedMarker state = new ReservedMarker();
}
