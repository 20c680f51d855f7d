/*
 * Keeps upload queues and traffic records in a second SQLite file, "wz.db", through one shared
 * helper. Waypoint and cloud-log JSON rows follow the same cycle. A caller inserts rows, reads the
 * oldest N in ascending id order, and after handling them passes that list back to be deleted by
 * id range. Network-flow rows record a byte size per track and category. They are read through
 * getDistinctTracksForNetworkFlow and countFlowSize and then cleared per track. Every data method
 * is synchronized on the single instance and uses the handle opened in getInstance.
 */
package com.qx.wz.dbservice.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;

import java.util.ArrayList;
import java.util.List;

public class WzDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "WzDBHelper";
    private SQLiteDatabase mDB;
    private static WzDBHelper mWzDBHelper;

    private static final String WAYPOINT_TABLE_NAME = "waypoint";
    private static final String CLOUD_LOG_TABLE_NAME = "cloudLog";
    private static final String NETWORK_FLOW_TABLE_NAME = "networkFlow";

    private WzDBHelper(Context context) {
        // Database file wz.db at schema version 2, distinct from the wz.cdb file used by
        // WzCloudTrackDBHelper.
        super(context, "wz.db", null, 2);
    }

    /**
     * Class-level lock makes creation and opening of the writable database happen once, even when
     * first calls race.
     */
    public static synchronized WzDBHelper getInstance(Context context){
        if (mWzDBHelper == null) {
            mWzDBHelper = new WzDBHelper(context);
            mWzDBHelper.mDB = mWzDBHelper.getWritableDatabase();
        }
        return mWzDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + WAYPOINT_TABLE_NAME + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "json_value TEXT" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + CLOUD_LOG_TABLE_NAME + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "json_value TEXT" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + NETWORK_FLOW_TABLE_NAME + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "appKey TEXT, " +
                "device_id TEXT, " +
                "ntrip_user_id INTEGER, " +
                "track_id INTEGER, " +
                "category TEXT, " +
                "flow_size INTEGER, " +
                "extra TEXT" + " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops all three tables and recreates them, discarding queued
        // waypoints, logs and flow records.
        if (oldVersion < newVersion) {
            dropAllTables(db);
            onCreate(db);
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + WAYPOINT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CLOUD_LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NETWORK_FLOW_TABLE_NAME);
    }

    /**
     * Appends one JSON waypoint and returns its row id, or -1 from SQLiteDatabase.insert on
     * failure.
     */
    public synchronized long insertWaypoint(String jsonObject) {
        ContentValues cv = new ContentValues();
        cv.put("json_value", jsonObject);
        return mDB.insert(WAYPOINT_TABLE_NAME, null, cv);
    }

    public synchronized List<WaypointDO> selectWaypoints(int limit) {
        List<WaypointDO> list = new ArrayList<>();
        // Ascending id order returns the oldest rows first, so repeated select and delete cycles
        // drain the queue in insertion order.
        String sql = "SELECT * FROM " + WAYPOINT_TABLE_NAME + " ORDER BY ID LIMIT ?";
        Cursor cursor = mDB.rawQuery(sql, new String[]{limit + ""});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String json_value = cursor.getString(cursor.getColumnIndex("json_value"));
            list.add(new WaypointDO(id, json_value));
        }
        cursor.close();
        return list;
    }

    public synchronized void deleteWaypoints(List<WaypointDO> dataEntries) {
        if (dataEntries == null || dataEntries.isEmpty()) return;
        // Takes the lowest id from the first entry and the highest from the last, matching
        // selectWaypoints' ascending order; any row whose id falls between them is deleted too,
        // listed or not.
        long minId = dataEntries.get(0).getId();
        long maxId = dataEntries.get(dataEntries.size() - 1).getId();
        mDB.delete(WAYPOINT_TABLE_NAME, "id >= ? and id <= ?", new String[]{minId + "", maxId + ""});
    }

    public synchronized long insertCloudLog(String jsonObject) {
        ContentValues cv = new ContentValues();
        cv.put("json_value", jsonObject);
        return mDB.insert(CLOUD_LOG_TABLE_NAME, null, cv);
    }

    public synchronized List<CloudLogDO> selectCloudLogs(int limit) {
        List<CloudLogDO> list = new ArrayList<>();
        // Same oldest-first paging as selectWaypoints, applied to the cloud-log queue.
        String sql = "SELECT * FROM " + CLOUD_LOG_TABLE_NAME + " ORDER BY ID LIMIT ?";
        Cursor cursor = mDB.rawQuery(sql, new String[]{limit + ""});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String json_value = cursor.getString(cursor.getColumnIndex("json_value"));
            list.add(new CloudLogDO(id, json_value));
        }
        cursor.close();
        return list;
    }

    public synchronized void deleteCloudLogs(List<CloudLogDO> cloudLogDOS) {
        if (cloudLogDOS == null || cloudLogDOS.isEmpty()) return;
        // Inclusive id-range delete that expects the list in the ascending order selectCloudLogs
        // returns; ids [3, 4, 9] remove 3 through 9.
        long minId = cloudLogDOS.get(0).getId();
        long maxId = cloudLogDOS.get(cloudLogDOS.size() - 1).getId();
        mDB.delete(CLOUD_LOG_TABLE_NAME, "id >= ? and id <= ?", new String[]{minId + "", maxId + ""});
    }

    public synchronized long insertNetworkFlow(String appKey, String entityId, long trackId, String category, long flowSize, String extra) {
        ContentValues content = new ContentValues();
        // ntrip_user_id is fixed at 0 for every row, and the entityId argument is stored in the
        // device_id column.
        content.put("ntrip_user_id", 0);
        content.put("appKey", appKey);
        content.put("device_id", entityId);
        content.put("track_id", trackId);
        content.put("category", category);
        content.put("flow_size", flowSize);
        content.put("extra", extra);
        return mDB.insert(NETWORK_FLOW_TABLE_NAME, null, content);
    }

    public synchronized List<Long> getDistinctTracksForNetworkFlow() {
        List<Long> ret = new ArrayList<>();
        // One entry per track_id present in the flow table, for callers to total per category with
        // countFlowSize and then clear with deleteFlowsByTrackId.
        String sql = "SELECT DISTINCT track_id FROM " + NETWORK_FLOW_TABLE_NAME;
        Cursor cursor = mDB.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
            ret.add(trackId);
        }
        cursor.close();
        return ret;
    }

    public synchronized long countFlowSize(long trackId, String category) {
        long flowSize = 0;
        // Sums flow_size over rows matching both track and category, e.g. rows of 100 and 250 for
        // track 7 and category "up" give 350; an aggregate without GROUP BY yields one row even
        // when nothing matches, its sum then being NULL.
        String sql = "SELECT sum(flow_size) as flow_sizes FROM " + NETWORK_FLOW_TABLE_NAME + " WHERE track_id = ? and category = ?";
        Cursor cursor = mDB.rawQuery(sql, new String[]{trackId + "", category});
        if (cursor.moveToNext()) {
            flowSize = cursor.getLong(cursor.getColumnIndex("flow_sizes"));
        }
        cursor.close();
        return flowSize;
    }

    /**
     * Removes every flow row of the track across all categories, so totals should be read for each
     * category before this call.
     */
    public synchronized void deleteFlowsByTrackId(long trackId) {
        mDB.delete(NETWORK_FLOW_TABLE_NAME, "track_id = ?",
                new String[]{trackId + ""});
    }
}
