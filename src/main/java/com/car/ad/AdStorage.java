/*
 * Persists ads, unsent play reports and key-value counters in the SQLite database "car_ad.db"
 * through AdDatabaseHelper, using the tables t_ad, t_report and t_misc. The constructor opens one
 * writable database handle, which every later call uses, and loads the ad rows into an in-memory
 * list. The private query, insert, update and delete helpers all go through that handle and return
 * null, -1 or 0 when it is null. replaceItems keeps the cached list and the t_ad rows in step,
 * while deleteItem removes only the row and leaves the list to its caller.
 */
package com.car.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AdStorage {
    private Context context;
    private SQLiteDatabase database;
    private AdDatabaseHelper dbHelper;
    /**
     * Handed out by reference from getCachedItems, so the caller and replaceItems work on the same
     * list.
     */
    private List<AdItem> cachedItems = new ArrayList<>();

    AdStorage(Context context) {
        this.context = context;

        dbHelper = new AdDatabaseHelper(this.context, "car_ad.db");
        // Opened once and kept for the object's lifetime; nothing here closes it.
        database = dbHelper.getWritableDatabase();

        this.cachedItems = loadItems();
    }

    /**
     * Returns misc_value from the first matching row, or null when the key has no row.
     */
    String getMiscValue(String key) {
        String value = null;

        Cursor cursor = query("t_misc", AdDatabaseHelper.MISC_COLUMNS, "misc_key=?", new String[]{key}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("misc_value"));
            }
            cursor.close();
        }

        return value;
    }

    /**
     * Tries an update first; when it changes no rows, a new row with both key and value is
     * inserted. Returns false only if that insert fails. For example, the first put of "play
     * count_42_7" inserts a row, and later puts update it.
     */
    boolean putMiscValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("misc_value", value);
        long updated = update("t_misc", cv, "misc_key=?", new String[]{key});
        if (updated <= 0) {
            cv.put("misc_key", key);
            long result = insert("t_misc", cv);
            if (result <= 0) {
                return false;
            }
        }

        return true;
    }

    List<AdItem> getCachedItems() {
        return this.cachedItems;
    }

    /**
     * Empties both the cache and the t_ad table before adding, so afterwards both hold exactly the
     * given items.
     */
    void replaceItems(List<AdItem> items) {
        cachedItems.clear();
        deleteAllItems();

        cachedItems.addAll(items);
        saveItems(items);
    }

    int deleteItem(AdItem item) {
        // The numeric adId is written straight into the where clause, and the method returns the
        // number of rows deleted. The cached list is left as it is.
        return delete("t_ad", "f_adid=" + item.adId, null);
    }

    void insertReport(ReportItem item) {
        ContentValues values = new ContentValues();
        values.put("f_adid", item.adId);
        values.put("f_clientid", item.clientId);
        values.put("f_playtime", item.playTime);
        values.put("f_clicked", item.clicked);
        values.put("f_city", item.city);
        values.put("f_model", item.model);
        values.put("f_token", item.token);
        // The row id from SQLiteDatabase.insert, or -1 on failure; reportToServer deletes the row
        // by this id once the server accepts the report.
        item.id = insert("t_report", values);
    }

    /**
     * Reads every t_report row with no sort order, looking up the column indexes once before the
     * loop, and logs each item.
     */
    List<ReportItem> loadReports() {
        List<ReportItem> items = new ArrayList<>();

        Cursor cursor = query("t_report", AdDatabaseHelper.REPORT_COLUMNS, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int f_id = cursor.getColumnIndex("_id");
                int f_adid = cursor.getColumnIndex("f_adid");
                int f_clientid = cursor.getColumnIndex("f_clientid");
                int f_playtime = cursor.getColumnIndex("f_playtime");
                int f_clicked = cursor.getColumnIndex("f_clicked");
                int f_city = cursor.getColumnIndex("f_city");
                int f_model = cursor.getColumnIndex("f_model");
                int f_token = cursor.getColumnIndex("f_token");
                do {
                    ReportItem item = new ReportItem();
                    item.id = cursor.getLong(f_id);
                    item.adId = cursor.getLong(f_adid);
                    item.clientId = cursor.getLong(f_clientid);
                    item.playTime = cursor.getLong(f_playtime);
                    item.clicked = cursor.getInt(f_clicked);
                    item.city = cursor.getString(f_city);
                    item.model = cursor.getString(f_model);
                    item.token = cursor.getString(f_token);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.i("CarAD_ADStorage", "====loadADReportItemList====");
        for (ReportItem item : items) {
            Log.i("CarAD_ADStorage", item.toString());
        }
        Log.i("CarAD_ADStorage", "============================");

        return items;
    }

    int deleteReport(ReportItem item) {
        return delete("t_report", "_id=" + item.id, null);
    }

    /**
     * Rebuilds every t_ad row into an AdItem and calls prepare() on each one before adding it.
     * Returns an empty list when the table is empty or there is no database.
     */
    List<AdItem> loadItems() {
        List<AdItem> items = new ArrayList<>();

        Cursor cursor = query("t_ad", AdDatabaseHelper.AD_COLUMNS, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int f_adid = cursor.getColumnIndex("f_adid");
                int f_url = cursor.getColumnIndex("f_adurl");
                int f_link = cursor.getColumnIndex("f_adlink");
                int f_position = cursor.getColumnIndex("f_position");
                int f_expiredtime = cursor.getColumnIndex("f_expiredtime");
                int f_filepath = cursor.getColumnIndex("f_adfile");
                int f_prop = cursor.getColumnIndex("f_prop");
                int f_singleplaycount = cursor.getColumnIndex("f_singleplaycount");
                do {
                    AdItem item = new AdItem();
                    item.adId = cursor.getLong(f_adid);
                    item.url = cursor.getString(f_url);
                    item.link = cursor.getString(f_link);
                    item.position = cursor.getString(f_position);
                    item.expiredTime = cursor.getLong(f_expiredtime);
                    item.filePath = cursor.getString(f_filepath);
                    item.prop = cursor.getString(f_prop);
                    item.singlePlayCount = cursor.getInt(f_singleplaycount);
                    item.prepare();

                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Log.i("CarAD_ADStorage", "====loadADItemList====");
        for (AdItem item : items) {
            Log.i("CarAD_ADStorage", item.toString());
        }
        Log.i("CarAD_ADStorage", "======================");

        return items;
    }

    /**
     * All inserts share one transaction. A failed SQLiteDatabase.insert returns -1 without
     * throwing, so the transaction still commits the rows that did go in.
     */
    private void saveItems(List<AdItem> items) {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.beginTransaction();
            for (AdItem item : items) {
                ContentValues values = new ContentValues();
                values.put("f_adid", item.adId);
                values.put("f_adurl", item.url);
                values.put("f_adlink", item.link);
                values.put("f_position", item.position);
                values.put("f_expiredtime", item.expiredTime);
                values.put("f_adfile", item.filePath);
                values.put("f_prop", item.prop);
                values.put("f_singleplaycount", item.singlePlayCount);
                db.insert("t_ad", null, values);
            }
            // Marking success before endTransaction is what commits the inserts; without it,
            // endTransaction would roll them back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    private int deleteAllItems() {
        // A null where clause deletes every row in t_ad.
        return delete("t_ad", null, null);
    }

    private SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns null only when there is no database, and callers then return null or an empty list.
     * No group-by or having clause is used.
     */
    private Cursor query(String tables, String[] columns, String whereClause, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tables);
            // Every caller passes a null sort order.
            cursor = builder.query(db, columns, whereClause, selectionArgs, null, null, sortOrder);
        }
        return cursor;
    }

    /**
     * -1 matches the failure value of SQLiteDatabase.insert, so callers check a single value in
     * either case.
     */
    private long insert(String table, ContentValues cv) {
        long result = -1;

        SQLiteDatabase db = getDatabase();
        if (db != null) {
            result = db.insert(table, null, cv);
        }

        return result;
    }

    /**
     * Returns the number of rows changed, or 0 when there is no database; putMiscValue treats 0 as
     * "key not present".
     */
    private int update(String table, ContentValues cv, String whereClause, String[] whereArgs) {
        int result = 0;

        SQLiteDatabase db = getDatabase();
        if (db != null) {
            result = db.update(table, cv, whereClause, whereArgs);
        }

        return result;
    }

    /**
     * Returns the number of rows deleted, or 0 when there is no database.
     */
    private int delete(String table, String whereClause, String[] whereArgs) {
        int result = 0;

        SQLiteDatabase db = getDatabase();
        if (db != null) {
            result = db.delete(table, whereClause, whereArgs);
        }

        return result;
    }
}
