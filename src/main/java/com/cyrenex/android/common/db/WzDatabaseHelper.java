/*
 * Keeps a process-wide SQLite store for buffered JSON records (way points, cloud logs), per-track
 * network flow sizes, user account rows and SDK status rows. getInstance builds the single helper
 * and opens the writable database, which runs onCreate or onUpgrade. It then loads the ID counter
 * through initSequence, so every other method relies on mDB already being set. insertRecord draws
 * IDs from getSequence, selectRecords reads the lowest IDs first, and deleteRecords removes that
 * same ID range, so each JSON table is drained in insertion order. Most public methods are
 * synchronized on the helper instance; getNtripUserid, getUserInfo and getSdkInfo are not.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.util.internal.Ulog;
import com.cyrenex.android.common.vo.SdkInfo;
import com.cyrenex.android.common.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Single SQLiteOpenHelper for "wzcommon.db" ("wz.db" is WzDBHelper's). One writable connection is
 * opened in getInstance and kept for the life of the process.
 */
public class WzDatabaseHelper extends SQLiteOpenHelper {

		private static final String TAG = "WzDatabaseHelper";
		private static final String DATABASE_NAME = "wzcommon.db";
		private static final int DATABASE_VERSION = 2;
		
		/**
		 * Holds name/value text pairs; this class only reads and writes the NEXT_SEQ row, which
		 * stores the end of the ID block reserved so far.
		 */
		private static final String T_CONFIG = "T_CONFIG";
		private static final String T_CONFIG_NEXT_SEQ = "NEXT_SEQ";
		
		public static final String T_WAY_POINT = "T_WAY_POINT";
		public static final String T_CLOUD_LOG = "T_CLOUD_LOG";
		public static final String T_NETWORK_FLOW = "T_NETWORK_FLOW";
		
		public static final String T_USER_INFO = "T_USER_INFO";
		public static final String T_SDK_INFO = "T_SDK_INFO";//使用SDK的情况
		//<-------------------------- T_SDK_INFO表 数据 --------------------------->
		public static final String LOCATION_SDK = "location_sdk";
		public static final String NTRIPACCOUNT_SDK = "ntripaccount_sdk";
		
		private static WzDatabaseHelper mHelper;
		private SQLiteDatabase mDB;
		private static final long SEQUENCE_BLOCK_SIZE = 1000L;
		/**
		 * mNextSequence is the next ID to hand out. mEndSequence is the exclusive bound already
		 * written to T_CONFIG, so IDs below it can be issued without a database write.
		 */
		private long mNextSequence;
		private long mEndSequence;

		private WzDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * The context is used only on the first call; later calls return the same helper whatever
		 * context they pass. Opening the writable database before initSequence means a new file
		 * has already been created and seeded with NEXT_SEQ = 1 by onCreate.
		 */
		public synchronized static WzDatabaseHelper getInstance(Context context) {
			if (mHelper == null) {
				mHelper = new WzDatabaseHelper(context);
				mHelper.mDB = mHelper.getWritableDatabase();
				mHelper.initSequence();
			}
			return mHelper;
		}

		/**
		 * Both counters start at the stored value, so the first getSequence call reserves a fresh
		 * block before issuing anything. IDs reserved but not used before the process ended are
		 * skipped, never reissued. If the row is missing, the counters stay 0 and only a debug
		 * event is posted.
		 */
		private void initSequence() {
			String sql = "SELECT CFG_VALUE FROM " + T_CONFIG + " WHERE CFG_NAME = ?";
			Cursor c = mDB.rawQuery(sql, new String[] { T_CONFIG_NEXT_SEQ });
			if (c.moveToNext()) {
				mNextSequence = Long.valueOf(c.getString(c.getColumnIndex("CFG_VALUE")));
				mEndSequence = mNextSequence;
			}else{
				PopEventBus.debug("initSequence failed: " + sql);
			}
			c.close();
		}

		// Reserves sequence numbers in blocks, persisting the block end in T_CONFIG
		private synchronized long getSequence() {
			// Example: with stored value 1, the first call writes "1001" and sets mEndSequence to
			// 1001, then returns 1. Calls then return 2 to 1000 with no write, and the call that
			// would return 1001 writes "2001" first.
			if (mNextSequence >= mEndSequence) {
				ContentValues cv = new ContentValues();
				cv.put("CFG_VALUE", "" + (mEndSequence + SEQUENCE_BLOCK_SIZE));
				mDB.update(T_CONFIG, cv, "CFG_NAME = ?", new String[] { T_CONFIG_NEXT_SEQ });
				mEndSequence += SEQUENCE_BLOCK_SIZE;
			}
			// Post-increment returns the current value and advances the counter for the next
			// caller.
			return mNextSequence++;
		}

		// Method is called during creation of the database
		@Override
		public void onCreate(SQLiteDatabase database) {
			// The NEXT_SEQ seed of '1' makes IDs start at 1 in a new database. No table has a
			// primary key or unique index, so unique IDs in the JSON tables rest only on
			// getSequence.
			String sql = "CREATE TABLE " + T_CONFIG
						+ "(CFG_NAME TEXT, CFG_VALUE TEXT);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
			
			sql = "INSERT INTO " + T_CONFIG
					+ "(CFG_NAME, CFG_VALUE) values('" + T_CONFIG_NEXT_SEQ +  "','1');";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
			
			
			sql = "CREATE TABLE " + T_WAY_POINT
					+ "(ID INTEGER, JSON_VALUE TEXT);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
			
			sql = "CREATE TABLE " + T_CLOUD_LOG
					+ "(ID INTEGER, JSON_VALUE TEXT);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
			
			sql = "CREATE TABLE " + T_NETWORK_FLOW
					+ "(ID INTEGER, TRACK_ID INTEGER, CATEGORY TEXT, FLOW_SIZE INTEGER);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
            //创建 user 信息表
			sql = "CREATE TABLE " + T_USER_INFO
					+ "(ID INTEGER, DEVICEID TEXT, APPID TEXT,USERNAME TEXT, PASSWORD TEXT, NTRIPUSERID TEXT,POPUSERID TEXT,NTRIPUSERTYPE INTEGER);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
			
			//创建 sdkInfo表
			sql = "CREATE TABLE " + T_SDK_INFO
					+ "(ID INTEGER, SDK_NAME TEXT, SDK_STATUS TEXT);";
			Ulog.d(TAG, sql);
			database.execSQL(sql);
		}

		/**
		 * Must list the same tables as onCreate. A table left out here would still exist during an
		 * upgrade, and its CREATE TABLE in onCreate would then fail.
		 */
		private void dropAllTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + T_CONFIG);
			db.execSQL("DROP TABLE IF EXISTS " + T_WAY_POINT);
			db.execSQL("DROP TABLE IF EXISTS " + T_CLOUD_LOG);
			db.execSQL("DROP TABLE IF EXISTS " + T_NETWORK_FLOW);
			db.execSQL("DROP TABLE IF EXISTS " + T_USER_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + T_SDK_INFO);
		}
		
		// Method is called during an upgrade of the database,
		// e.g. if you increase the database version
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Ulog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data.");
			// Any version change wipes all data, including NEXT_SEQ, so IDs restart at 1.
			// getInstance reads the counter only after getWritableDatabase returns, so the
			// in-memory counters pick up the reseeded value.
			dropAllTables(database);
			onCreate(database);
		}
		
		/**
		 * 插入网络流量日志
		 * @param category
		 * @param flowSize
		 */
		public synchronized void insertNetworkFlow(long sequence, long trackId, String category, long flowSize){
			ContentValues cv = new ContentValues();
			// The ID here is supplied by the caller; it is not drawn from getSequence.
			cv.put("ID", sequence);
			cv.put("TRACK_ID", trackId);
			cv.put("CATEGORY", category);
			cv.put("FLOW_SIZE", flowSize);
			mDB.insert(T_NETWORK_FLOW, null, cv);
		}
		
		/**
		 * 查询T_NETWORK_FLOW 中有多少个轨迹id
		 */
		public synchronized List<Long> selectNetworkFlowTracks() {
			List<Long> items = new ArrayList<Long>();
			// Returns one entry per distinct track, in no guaranteed order, since there is no
			// ORDER BY.
			String sql = "SELECT DISTINCT track_id FROM " + T_NETWORK_FLOW ;
			Cursor c = mDB.rawQuery(sql, new String[] { });
	
			while (c.moveToNext()) {
				long trackid = c.getLong(c.getColumnIndex("TRACK_ID"));
				items.add(trackid);
			}
			c.close();
		
			return items;
		}

		
		/**
		 * sum  某个track_id 中某种消费类型的GPRS流量
		 * @param trackId
		 * @param category
		 * @return
		 */
		public synchronized long countNetworkFlow(long trackId, String category){
			// Adds up FLOW_SIZE over every row for one track and category; the track ID is bound
			// as text. Returns 0 only when the cursor has no row.
			String sql = "SELECT sum(flow_size) as flow_sizes FROM " + T_NETWORK_FLOW + " WHERE track_id = ? and category = ?";
			long flowCount = 0;
			Cursor c = mDB.rawQuery(sql, new String[] { "" + trackId,category });
			if (c.moveToNext()) {
				flowCount = c.getLong(c.getColumnIndex("flow_sizes"));
			}		
			c.close();
			return flowCount;
		}
		/**
		 * @param trackId
		 * @param category
		 * @return
		 */
		public synchronized long getUserIdFromNetworkFlow(long trackId, String category){
			// Returns the ID column of the first matching row, or 0 when no row matches.
			String sql = "SELECT * FROM " + T_NETWORK_FLOW + " WHERE track_id = ? and category = ? limit 1";
			long  id = 0;
			Cursor c = mDB.rawQuery(sql, new String[] { "" + trackId,category });
			if (c.moveToNext()) {
				id = c.getLong(c.getColumnIndex("ID"));
			}		
			c.close();	
			return id;
		}
				
		
		/**
		 * 删除NetworkFlow表对应轨迹数据
		 * @param trackid
		 */
		public synchronized void deleteNetworkFlow(long trackid) {
			int count = mDB.delete(T_NETWORK_FLOW, "track_id = ?", new String[] { "" + trackid });
			Ulog.d(TAG, "deleted " + T_NETWORK_FLOW + " records: " + count);
		}
		
		/**
		 * The table must have ID and JSON_VALUE columns, as T_WAY_POINT and T_CLOUD_LOG do.
		 * getSequence locks the same monitor, which this thread already holds, so the nested call
		 * does not block.
		 */
		public synchronized void insertRecord(String table, String json) {
			ContentValues cv = new ContentValues();
			long id = getSequence();
			cv.put("ID", id);
			cv.put("JSON_VALUE", json);
			mDB.insert(table, null, cv);
		}
		
		public synchronized List<Record> selectRecords(String table, int count) {
			List<Record> items = new ArrayList<>();
			// Ascending ID is insertion order, so this returns up to count of the oldest records.
			String sql = "SELECT * FROM " + table + " ORDER BY ID LIMIT ?";
			Cursor c = mDB.rawQuery(sql, new String[] { "" + count });
			while (c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex("ID"));
				String jsonValue = c.getString(c.getColumnIndex("JSON_VALUE"));
				items.add(new Record(id, jsonValue));
			}
			c.close();
			return items;
		}
		
		public synchronized void deleteRecords(String table, List<Record> records) {
			// Requires a non-empty list sorted by ascending ID, as selectRecords returns. It
			// deletes every row whose ID lies between the first and last entries; for example, IDs
			// 5 to 9 delete 5 through 9 inclusive.
			long start = records.get(0).id;
			long end = records.get(records.size() - 1).id;
			int count = mDB.delete(table, "id >= ? and id <= ?",
					new String[] { "" + start, "" + end });
			Ulog.d(TAG, "deleted " + table + " records: " + count);
		}
		
		
		public synchronized void deleteRecords(String table,long trackid) {
			// Works only on a table with a TRACK_ID column, such as T_NETWORK_FLOW.
			int count = mDB.delete(table, "track_id = ?", new String[] { "" + trackid });
			Ulog.d(TAG, "deleted " + table + " records: " + count);
		}
		
		public synchronized void insertUserInfo(String table,String imei,String appid,String login,String pwd,long ntripUserId,long popUserId ,int ntripUserType) {
			ContentValues cv = new ContentValues();
			cv.put("DEVICEID", imei);
			cv.put("APPID", appid);
			cv.put("USERNAME", login);
			cv.put("PASSWORD", pwd);
			// Both user IDs are stored as decimal text; getUserInfo parses NTRIPUSERID back with
			// Long.parseLong. The ID column is left unset.
			cv.put("NTRIPUSERID", ntripUserId + "");
			cv.put("POPUSERID", popUserId + "");
			cv.put("NTRIPUSERTYPE", ntripUserType);
			PopEventBus.debug( "##   inser tntripUserId  "+ntripUserId+"   appid "+appid+"  ");
			mDB.insert(table, null, cv);
		}

		public String getNtripUserid(String appid,String deviceId) {
			String sql = "SELECT * FROM "+T_USER_INFO+" WHERE APPID = ? and DEVICEID = ? ";
			String ntripUserId=null;
			Cursor c = mDB.rawQuery(sql, new String[] { "" + appid ,deviceId});
			// When several rows match, the last one read wins; the result is null when none match.
			while (c.moveToNext()) {
				ntripUserId = c.getString(c.getColumnIndex("NTRIPUSERID"));
				PopEventBus.debug( "db  query  ntripuserid  "+ntripUserId);
			}
			c.close();		
			return ntripUserId;
			
		}

		public UserInfo getUserInfo(String appid,String deviceId) {
			String sql = "SELECT * FROM "+T_USER_INFO+" WHERE APPID = ? and DEVICEID = ? ";
			UserInfo userInfo=null;
			Cursor c = mDB.rawQuery(sql, new String[] { "" +appid.trim() ,deviceId});
			while (c.moveToNext()) {
				userInfo = new UserInfo();
				userInfo.setUserName(c.getString(c.getColumnIndex("USERNAME")));
				userInfo.setPassword(c.getString(c.getColumnIndex("PASSWORD")));
				// An empty or null NTRIPUSERID becomes -1; otherwise the stored text is parsed as
				// a long.
				userInfo.setId(TextUtils.isEmpty(c.getString(c.getColumnIndex("NTRIPUSERID")))?-1:Long.parseLong(c.getString(c.getColumnIndex("NTRIPUSERID"))));
				userInfo.setMacAddress(c.getString(c.getColumnIndex("DEVICEID")));
				PopEventBus.debug( "db query getUserInfo   name  = "+userInfo.getUserName()+" ntripUserID : "+userInfo.getId());
			}
			c.close();		
			return userInfo;
			
		}

		/**
		 * Rows always go to T_SDK_INFO.
		 */
		public synchronized void insertSDKInfo(String sdkName, String sdkStatus) {
			ContentValues cv = new ContentValues();
			cv.put("SDK_NAME", sdkName);
			cv.put("SDK_STATUS", sdkStatus);
		
			PopEventBus.debug( "##   inser sdkName  "+sdkName+"   sdkStatus "+sdkStatus+"  ");
			mDB.insert(T_SDK_INFO, null, cv);
			
		}

		public SdkInfo getSdkInfo(String name) {
			String sql = "SELECT * FROM "+T_SDK_INFO+" WHERE SDK_NAME = ? ";
			SdkInfo sdkInfo=null;
			Cursor c = mDB.rawQuery(sql, new String[] { name });
			// When several rows share the name, the last one read wins; the result is null when
			// the name is not stored.
			while (c.moveToNext()) {
				sdkInfo = new SdkInfo();
				sdkInfo.setSdkName(c.getString(c.getColumnIndex("SDK_NAME")));
				sdkInfo.setSdkStatus(c.getString(c.getColumnIndex("SDK_STATUS")));
				PopEventBus.debug( "db query getSdkInfo   name  = "+sdkInfo.getSdkName()+"  status  = "+sdkInfo.getSdkStatus());
			}
			c.close();		
			return sdkInfo;
		}

	


	
}
