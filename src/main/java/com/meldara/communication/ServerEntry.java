/*
 * Pairs a correction server config with its data link mode, slot, accuracy and timestamp. clone
 * copies the config through its own clone.
 */
package com.meldara.communication;

import com.meldara.communication.object.DataLinKMode;

class ServerEntry {
	public DataLinKMode mode = DataLinKMode.OuterDataLink;
	public int slot = 0;
	public DiffServerConfig config = new DiffServerConfig();
	public Priority accuracy = Priority.HIGH;
	public Long timestamp;
	/**
	 * config goes through its own clone, so the copy gets a separate DiffServerConfig instance.
	 */
	@Override
	public Object clone() {
		ServerEntry o = new ServerEntry();
		o.mode = mode;
		o.slot = slot;
		o.config = (DiffServerConfig) config.clone();
		o.accuracy = accuracy;
		o.timestamp = timestamp;

		return o;
	}

	public String describe() {
		if (config != null) {
			// Joins the server type name, address and port with " - ". With a fresh config the
			// port part is 9000.
			return String.format("%1$s - %2$s - %3$s", config.getServerType().name(), config.getAddress(), config.getPort());
		}
		return "";
	}
}
