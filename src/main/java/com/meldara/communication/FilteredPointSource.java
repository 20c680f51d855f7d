/*
 * Wraps StatusCache so its active flag is raised only while getGpsPoint runs, and only when
 * pending is false.
 */
package com.meldara.communication;

import com.meldara.communication.object.GpsPoint;

class FilteredPointSource extends StatusCache {
	public boolean pending = false;
	public static ObservationFilter buffer = new ObservationFilter();

	public FilteredPointSource() {
		active = false;
	}

	@Override
	public RealTimeData<GpsPoint> getGpsPoint() {
		if (!pending)
			active = true;
		RealTimeData<GpsPoint> o = super.getGpsPoint();
		active = false;
		return o;
	}
}
