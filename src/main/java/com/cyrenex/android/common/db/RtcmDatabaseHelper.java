/*
 * Keeps a single SQLite database for queued JSON records and per-track network traffic counts.
 * getInstance builds the helper once and opens the writable database into mDb; every data method
 * is synchronized on that one helper and works through mDb. The JSON tables act as queues:
 * insertRecord appends, queryRecords reads the oldest rows by _id, and deleteRecords removes them
 * by id range. Traffic rows are summed per track and type, listed by distinct track id and deleted
 * per track.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.cyrenex.android.common.db.BaseContract.Cloudlogs;
import com.cyrenex.android.common.db.BaseContract.NetworkTraffics;
import com.cyrenex.android.common.db.BaseContract.Waypoints;
import com.qx.wz.util.internal.Ulog;

import java.util.ArrayList;
import java.util.List;

public class RtcmDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "RtcmDatabaseHelper";

    private static final String DATABASE_NAME = "rtcm.db";
    private static final int DATABASE_VERSION = 1;
    private static RtcmDatabaseHelper sHelper;
    /**
     * Opened once in getInstance and used by every query method.
     */
    private SQLiteDatabase mDb;

    private RtcmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RtcmDatabaseHelper getInstance(Context context) {
        // Identity check: only the application context itself is accepted, so the helper never
        // holds an activity or other shorter-lived context.
        if (context.getApplicationContext() != context) {
            throw new IllegalArgumentException("Not application context");
        }

        if (sHelper == null) {
            sHelper = new RtcmDatabaseHelper(context);
            sHelper.mDb = sHelper.getWritableDatabase();
        }

        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Three of the four tables share the same _id plus jsonValue layout, so insertRecord and
        // queryRecords work on any of them by name.
        db.execSQL("CREATE TABLE " + BaseContract.TABLE_WAY_POINTS + "(" + Waypoints._ID + " INTEGER PRIMARY KEY,"
                + Waypoints.JSON_VALUE + " TEXT" + ");");

        db.execSQL("CREATE TABLE " + BaseContract.TABLE_CLOUD_LODS + "(" + Cloudlogs._ID + " INTEGER PRIMARY KEY,"
                + Cloudlogs.JSON_VALUE + " TEXT" + ");");

        db.execSQL("CREATE TABLE " + BaseContract.TABLE_NETWORK_TRAFFICS + "("
                + NetworkTraffics._ID + " INTEGER PRIMARY KEY,"
                + NetworkTraffics.TRACK_ID + " INTEGER,"
                + NetworkTraffics.TYPE + " INTEGER,"
                + NetworkTraffics.TRAFFICS + " INTEGER"
                + ");");

        db.execSQL("CREATE TABLE " + BaseContract.TABLE_CLOUD_EXECPTION + "(" + Cloudlogs._ID + " INTEGER PRIMARY KEY,"
                + Cloudlogs.JSON_VALUE + " TEXT" + ");");

    }

    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + BaseContract.TABLE_WAY_POINTS);
        db.execSQL("DROP TABLE IF EXISTS " + BaseContract.TABLE_CLOUD_LODS);
        db.execSQL("DROP TABLE IF EXISTS " + BaseContract.TABLE_NETWORK_TRAFFICS);
        db.execSQL("DROP TABLE IF EXISTS " + BaseContract.TABLE_CLOUD_EXECPTION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ulog.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data.");

        // Any version change drops every table before recreating them, so stored records and
        // traffic counts are lost.
        dropAllTables(db);

        onCreate(db);
    }

    public synchronized long insertNetworkTraffics(long trackId, int type, long traffics){
        ContentValues values = new ContentValues();
        values.put(NetworkTraffics.TRACK_ID, trackId);
        values.put(NetworkTraffics.TYPE, type);
        values.put(NetworkTraffics.TRAFFICS, traffics);

        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(BaseContract.TABLE_NETWORK_TRAFFICS, null, values);
    }

    public synchronized List<Long> queryNetworkTrafficsTrackIds(){
        List<Long> trackIds = new ArrayList<Long>();
        String sql = "SELECT DISTINCT " + NetworkTraffics.TRACK_ID + " FROM " + BaseContract.TABLE_NETWORK_TRAFFICS;
        // DISTINCT leaves one entry per track regardless of how many type rows it has.
        Cursor cursor = mDb.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            long trackId = cursor.getLong(cursor.getColumnIndex(NetworkTraffics.TRACK_ID));
            trackIds.add(trackId);
        }
        cursor.close();

        return trackIds;
    }

    public synchronized long queryNetworkTrafficsCount(){
        // Aliases the count as _id so getColumnIndex can find the column by that name.
        String sql = "SELECT COUNT(" + NetworkTraffics._ID + ") as " + NetworkTraffics._ID + " FROM " + BaseContract.TABLE_NETWORK_TRAFFICS;
        Cursor cursor = mDb.rawQuery(sql, new String[] {});
        long count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getLong(cursor.getColumnIndex(NetworkTraffics._ID));
        }
        cursor.close();

        return count;
    }

    public synchronized long countNetworkTraffics(long trackId, int type){
        String sql = "SELECT sum(" + NetworkTraffics.TRAFFICS + ") as " + NetworkTraffics.TRAFFICS
                + " FROM " + BaseContract.TABLE_NETWORK_TRAFFICS
                + " WHERE " + NetworkTraffics.TRACK_ID + " = ?"
                + " and " + NetworkTraffics.TYPE + " = ?";
        // Both values are bound as text; the integer affinity of the columns lets them match
        // stored numbers.
        Cursor cursor = mDb.rawQuery(sql, new String[] { trackId + "", type + "" });
        long traffics = 0;
        // An aggregate query without GROUP BY yields one row even with no matches, so this branch
        // always runs.
        if (cursor.moveToNext()) {
            traffics = cursor.getLong(cursor.getColumnIndex(NetworkTraffics.TRAFFICS));
        }
        cursor.close();

        return traffics;
    }

    public synchronized void deleteNetworkTraffics(long trackId){
        Ulog.d(TAG, "Delete network traffics records by track id: " + trackId);
        mDb.delete(BaseContract.TABLE_NETWORK_TRAFFICS, NetworkTraffics.TRACK_ID + " = ?", new String[]{trackId + ""});
    }

    public synchronized long insertRecord(String tableName, String jsonValue){
        Ulog.d(TAG, "Insert json value '" + jsonValue + "' in table " + tableName);
        ContentValues values = new ContentValues();
        // JSON_VALUE comes from JsonColumns, so the same column name serves every JSON table.
        values.put(Waypoints.JSON_VALUE, jsonValue);

        return mDb.insert(tableName, null, values);
    }

    public synchronized List<Record> queryRecords(String tableName, int limit) {
        List<Record> records = new ArrayList<Record>();
        Ulog.d(TAG, "Query table " + tableName + " with limit " + limit + ", ordered by " + BaseColumns._ID);

        // Ascending _id returns the oldest rows first, at most limit of them.
        String sql = "SELECT * FROM " + tableName
                + " ORDER BY " + BaseColumns._ID
                + " LIMIT ?";
        Cursor cursor = mDb.rawQuery(sql, new String[] { limit + "" });
        while (cursor.moveToNext()) {
            long _id = cursor.getLong(cursor.getColumnIndex(Waypoints._ID));
            String jsonValue = cursor.getString(cursor.getColumnIndex(Waypoints.JSON_VALUE));
            Record record = new Record(_id, jsonValue);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    public synchronized void deleteRecords(String tableName, List<Record> records){
        // Expects a non-empty list sorted by id, as queryRecords returns; an empty list throws
        // IndexOutOfBoundsException.
        long firstId = records.get(0).id;
        long lastId = records.get(records.size() - 1).id;

        // Deletes the whole inclusive id range: for records 3, 4 and 7, rows 5 and 6 would go too
        // if present.
        int affectedRecords = mDb.delete(
                tableName,
                Waypoints._ID + " >= ? and " + Waypoints._ID + " <= ?",
                new String[] { firstId + "", lastId + "" });

        Ulog.d(TAG, "Delete " + tableName + " records: " + affectedRecords);
    }
}
