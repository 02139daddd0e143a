/*
 * Keeps one lazily created SQLite helper for the "o2ostats_db" database, whose stats_log table
 * stores event text with an integer time. getInstance builds it from the application context held
 * by O2oStats and ends the process when that context is null.
 */
package com.xiaomi.o2o.sdk.tools;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.xiaomi.o2o.sdk.O2oStats;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String       CACHE_TABLE      = "stats_log";
    private static int               DATABASE_VERSION = 2;

    private static DatabaseHelper    instance;
    private static Object            lock             = new Object();

    /**
     * The outer null check skips locking once the helper exists; the inner check stops two threads
     * that both passed the outer check from each creating one.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            if (O2oStats.getApplicationContext() != null) {
                synchronized (lock) {
                    if (instance == null) {
                        instance = new DatabaseHelper(
                                O2oStats.getApplicationContext(),
                                "o2ostats_db");
                    }
                }
            } else {
                Log.e("O2oStats", "Init database fail: context is null");
                System.exit(-1);
            }
        }
        return instance;

    }

    public DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so identical event rows are all kept.
        String CREATE_TABLE = "CREATE TABLE " + CACHE_TABLE
                + " (event TEXT,time INTEGER)";
        try {
            db.execSQL(CREATE_TABLE);

        } catch (SQLException e) {
            Log.e("Error", "Fail to create DB:" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the shared helper when this object is finalized.
     */
    @Override
    public void finalize() throws Throwable {
        if (instance != null) {
            instance.close();
            if (instance.getReadableDatabase() != null)
                instance.getReadableDatabase().close();
        }
        super.finalize();
    }

}
