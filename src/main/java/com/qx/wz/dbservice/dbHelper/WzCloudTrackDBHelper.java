/*
 * Stores cloud-track data in a single SQLite file, "wz.cdb", through one shared helper. It keeps
 * two tables: per-entity sampling and uploading intervals, and a queue of JSON point records
 * capped at dbLimit rows. getInstance builds the helper once and opens the writable handle that
 * every data method uses while holding the instance lock. Points are read newest first with
 * queryEntityPoints. That list is then passed to deleteWaypoints, which removes the id range it
 * spans.
 */
package com.qx.wz.dbservice.dbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qx.wz.dbservice.dbObject.CloudTrackConfigDO;
import com.qx.wz.dbservice.dbObject.WaypointDO;

import java.util.ArrayList;
import java.util.List;

public class WzCloudTrackDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "WzCloudTrackDBHelper";
    /**
     * Writable handle set once in getInstance right after construction; every data method below
     * reads and writes through it while holding the instance lock.
     */
    private SQLiteDatabase mDB;
    private static WzCloudTrackDBHelper mWzCloudTrackDBHelper;

    private static final String DATA_COLLECTING_CONFIG_TABLE_NAME = "sdk_config";
    private static final String ENTITY_POINT_TABLE_NAME = "entity_point";
    /**
     * Row cap for entity_point, enforced in insertEntityPoint: with 10000, a table that already
     * holds 10000 rows loses one row before each new insert.
     */
    private int dbLimit = 10000;

    private WzCloudTrackDBHelper(Context context) {
        // Opens database file wz.cdb at schema version 2; an existing file with a lower version
        // goes through onUpgrade.
        super(context, "wz.cdb", null, 2);
    }

    /**
     * The class-level lock makes the null check and the creation one step, so concurrent first
     * calls share a single helper and a single open database.
     */
    public static synchronized WzCloudTrackDBHelper getInstance(Context context) {
        if (mWzCloudTrackDBHelper == null) {
            mWzCloudTrackDBHelper = new WzCloudTrackDBHelper(context);
            mWzCloudTrackDBHelper.mDB = mWzCloudTrackDBHelper.getWritableDatabase();
        }
        return mWzCloudTrackDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + DATA_COLLECTING_CONFIG_TABLE_NAME + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "entity_name TEXT, " +
                "sampling_interval INTEGER, " +
                "uploading_interval INTEGER" + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + ENTITY_POINT_TABLE_NAME + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "json_value TEXT" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables and recreates them, so stored configs and queued
        // points are discarded, not migrated.
        if (oldVersion < newVersion) {
            dropAllTables(db);
            onCreate(db);
        }
    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DATA_COLLECTING_CONFIG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ENTITY_POINT_TABLE_NAME);
    }

    /**
     * Inserts without checking for an existing row of the same entity name, so repeated calls
     * leave duplicates; returns the new row id, or -1 from SQLiteDatabase.insert on failure.
     */
    public synchronized long insertConfig(String entityName, int sampling_interval, int uploading_interval) {
        ContentValues content = new ContentValues();
        content.put("entity_name", entityName);
        content.put("sampling_interval", sampling_interval);
        content.put("uploading_interval", uploading_interval);
        return mDB.insert(DATA_COLLECTING_CONFIG_TABLE_NAME, null, content);
    }

    public synchronized CloudTrackConfigDO getConfig(String entityName) {
        CloudTrackConfigDO cloudTrackConfigDO = null;
        String sql = "SELECT * FROM " + DATA_COLLECTING_CONFIG_TABLE_NAME + " WHERE entity_name = ?";
        // Appending an empty string turns a null name into the literal text "null" rather than a
        // null bind argument.
        Cursor cursor = mDB.rawQuery(sql,new String[]{entityName + ""});
        // Only the first matching row is read, so duplicate names yield one of them; with no match
        // the method returns null.
        if (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            int sampling_interval = cursor.getInt(cursor.getColumnIndex("sampling_interval"));
            int uploading_interval = cursor.getInt(cursor.getColumnIndex("uploading_interval"));
            cloudTrackConfigDO = new CloudTrackConfigDO(id, entityName, sampling_interval, uploading_interval);
        }
        cursor.close();
        return cloudTrackConfigDO;
    }

    public synchronized void deleteConfig(String entityName) {
        mDB.delete(DATA_COLLECTING_CONFIG_TABLE_NAME, "entity_name = ?", new String[]{entityName});
    }

    public synchronized long insertEntityPoint(String jsonValue) {
        // Counts before inserting so the table never grows past dbLimit through this method: a
        // count of 10000 is above 9999 and triggers one deletion, leaving 10000 after the insert.
        if (countEntityPoints() > dbLimit - 1) {
            deleteFirstEntry();
        }
        ContentValues content = new ContentValues();
        content.put("json_value", jsonValue);
        return mDB.insert(ENTITY_POINT_TABLE_NAME, null, content);
    }

    public synchronized List<WaypointDO> queryEntityPoints(int limitCount) {
        List<WaypointDO> ret = new ArrayList<>();
        // Descending id order returns the newest points first, which is the order deleteWaypoints
        // relies on.
        String sql = "SELECT * FROM " + ENTITY_POINT_TABLE_NAME + " ORDER BY ID DESC LIMIT ?";
        Cursor cursor = mDB.rawQuery(sql,new String[]{"" + limitCount});
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            String json_value = cursor.getString(cursor.getColumnIndex("json_value"));
            ret.add(new WaypointDO(id, json_value));
        }
        cursor.close();
        return ret;
    }

    public synchronized void deleteWaypoints(List<WaypointDO> dataEntries) {
        if (dataEntries == null || dataEntries.isEmpty()) return;
        // Treats the first entry as the highest id and the last as the lowest, matching
        // queryEntityPoints; every row in the inclusive range goes, so ids [105, 104, 100] delete
        // 100 through 105, including rows not in the list.
        long maxId = dataEntries.get(0).getId();
        long minId = dataEntries.get(dataEntries.size() - 1).getId();
        mDB.delete(ENTITY_POINT_TABLE_NAME, "id >= ? and id <= ?", new String[]{minId + "", maxId + ""});
    }

    public synchronized int countEntityPoints() {
        // Counts by opening a cursor over every row and reading getCount rather than running a
        // COUNT query.
        Cursor cursor = mDB.query(ENTITY_POINT_TABLE_NAME, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 删除表中第一条数据
     */
    public synchronized void deleteFirstEntry() {
        // No ORDER BY is given, so the row removed is whichever one the unordered query returns
        // first; its id is read as text and bound straight back into the delete.
        Cursor cursor = mDB.query(ENTITY_POINT_TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int firstId = cursor.getColumnIndex("id");
            String id = cursor.getString(firstId);
            mDB.delete(ENTITY_POINT_TABLE_NAME, "id = ?", new String[]{id});
        }
        cursor.close();
    }
}
