package com.meldara.communication;

import java.io.Serializable;

class ProtocolConfig implements Serializable, Cloneable {

	public boolean flagA = false;

	public boolean flagB = false;


	public ClockRecord ecefPosition = new ClockRecord();
	public ObservationFilter geodeticPosition = new ObservationFilter();

	public CorrectionFormat protocolType = CorrectionFormat.RTCA;

	public char[] code = new char[5];

	/**
	 * code is copied into the new object's own five-char array. ecefPosition and
	 * geodeticPosition go through their own clone methods.
	 */
	@Override
	public Object clone() {
		ProtocolConfig p = new ProtocolConfig();
		p.flagA = this.flagA;
		p.flagB = this.flagB;
		p.ecefPosition = (ClockRecord) this.ecefPosition.clone();
		p.geodeticPosition = (ObservationFilter) this.geodeticPosition.clone();
		p.protocolType = this.protocolType;
		System.arraycopy(this.code, 0, p.code, 0, this.code.length);
		return p;
	}
}
