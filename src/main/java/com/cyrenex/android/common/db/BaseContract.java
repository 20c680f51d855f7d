/*
 * Names the SQLite tables and columns used by the database helper. Waypoints and Cloudlogs share
 * _id plus a jsonValue text column through JsonColumns, while NetworkTraffics adds track id, type
 * and traffic-count columns.
 */
package com.cyrenex.android.common.db;

import android.provider.BaseColumns;

public class BaseContract {
	public static final String TABLE_WAY_POINTS = "way_points";
	public static final String TABLE_CLOUD_LODS = "cloud_logs";
	public static final String TABLE_NETWORK_TRAFFICS = "network_traffics";
	public static final String TABLE_CLOUD_EXECPTION = "cloud_error_logs";
	
	public interface JsonColumns {
		String JSON_VALUE = "jsonValue";
	}

	public static final class Waypoints implements BaseColumns, JsonColumns {
	}	
	
	public static final class Cloudlogs implements BaseColumns,JsonColumns {
	}
	
	public static final class NetworkTraffics implements BaseColumns{
		public static final String TRACK_ID = "track_id";
		public static final String TYPE = "type";
		public static final String TRAFFICS = "traffics";
		
		/**
		 * Values stored in the type column, separating HTTP from socket traffic and downlink from
		 * uplink.
		 */
		public static final int TYPE_HTTP_DOWNLINK = 1;
		public static final int TYPE_HTTP_UPLINK = 2;
		public static final int TYPE_SOCKET_DOWNLINK = 3;
		public static final int TYPE_SOCKET_UPLINK = 4;
	}
}
