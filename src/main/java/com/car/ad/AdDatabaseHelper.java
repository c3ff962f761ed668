/*
 * Creates and versions the SQLite file behind the ad feature. It has one table of keyed settings,
 * one of play reports with an autoincrement id, and one of ads. Each column array names its
 * table's columns in the order of that table's CREATE statement.
 */
package com.car.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ad database: settings and play counts (t_misc), unsent play reports (t_report) and the
 * current ads (t_ad).
 */
class AdDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing files, which drops all three tables.
     */
    private static final int DB_VERSION = 1;

    static final String[] MISC_COLUMNS = {"misc_key", "misc_value"};
    static final String[] REPORT_COLUMNS = {"_id", "f_adid", "f_clientid", "f_playtime", "f_clicked",
            "f_city", "f_model", "f_token"};
    static final String[] AD_COLUMNS = {"f_adid", "f_adurl", "f_adlink", "f_position", "f_expiredtime",
            "f_adfile", "f_prop", "f_singleplaycount"};

    AdDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_misc (misc_key TEXT PRIMARY KEY, misc_value TEXT)");
        db.execSQL("CREATE TABLE t_report (_id INTEGER PRIMARY KEY AUTOINCREMENT, f_adid INTEGER, f_clientid INTEGER,"
                + " f_playtime INTEGER, f_clicked INTEGER, f_city TEXT, f_model TEXT, f_token TEXT)");
        db.execSQL("CREATE TABLE t_ad (f_adid INTEGER, f_adurl TEXT, f_adlink TEXT, f_position TEXT,"
                + " f_expiredtime INTEGER, f_adfile TEXT, f_prop TEXT, f_singleplaycount INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the tables rather than migrating them, so every stored setting, report and ad is
        // lost on a version change before the tables are recreated.
        db.execSQL("DROP TABLE IF EXISTS t_misc");
        db.execSQL("DROP TABLE IF EXISTS t_report");
        db.execSQL("DROP TABLE IF EXISTS t_ad");
        onCreate(db);
    }
}
