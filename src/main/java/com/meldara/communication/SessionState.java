package com.meldara.communication;

/**
 * Both getters return non-null defaults until a setter is handed null.
 */
class SessionState {

	public final ReceiverInfo getReceiverInfo() {
		return receiverInfo;
	}
	public final void setReceiverInfo(ReceiverInfo value) {
		receiverInfo = value;
	}
	private ReceiverInfo receiverInfo = new ReceiverInfo();

	public final ServerConfig2 getServerConfig() {
		return serverConfig;
	}
	public final void setServerConfig(ServerConfig2 value) {
		serverConfig = value;
	}
	private ServerConfig2 serverConfig = new ServerConfig2();

	private ReservedMarker state = new ReservedMarker();
}
