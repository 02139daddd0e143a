/*
 * Stores each request together with its insert time. Requests are read back oldest first, and sent
 * ones are deleted by their rowid. All methods are static and synchronized on the class, so
 * writes, reads and deletes never interleave.
 */
package com.xiaomi.o2o.sdk.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.o2o.sdk.O2oStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of tracking requests waiting to be sent, kept in the stats_log table of DatabaseHelper.
 * Requests older than O2oStats.getCacheExpire() are dropped.
 */
public class CacheHelper {
    /** A queued request with its row id. */
    public static class Entry {
        public final long rowId;
        public final String event;

        Entry(long rowId, String event) {
            this.rowId = rowId;
            this.event = event;
        }
    }

    public static synchronized void writeCache(String event) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event", event);
        values.put("time", System.currentTimeMillis());
        db.insert(DatabaseHelper.CACHE_TABLE, null, values);
    }

    /** The queued requests, oldest first, after dropping the expired ones. */
    public static synchronized List<Entry> readCache() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // The cut-off is now minus getCacheExpire(). For example, with 86400000 ms every row older
        // than one day is deleted before reading.
        long oldest = System.currentTimeMillis() - O2oStats.getCacheExpire();
        db.delete(DatabaseHelper.CACHE_TABLE, "time < ?", new String[] { String.valueOf(oldest) });
        List<Entry> entries = new ArrayList<Entry>();
        // rowid is SQLite's implicit row id. deleteCache later uses it to remove exactly these
        // rows and no others.
        Cursor c = db.query(DatabaseHelper.CACHE_TABLE, new String[] { "rowid", "event" }, null, null,
                null, null, "time ASC");
        try {
            while (c.moveToNext()) {
                entries.add(new Entry(c.getLong(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return entries;
    }

    /** Removes requests that were sent. */
    public static synchronized void deleteCache(List<Entry> entries) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        for (Entry e : entries) {
            // One delete per entry. A rowid that is already gone simply matches nothing.
            db.delete(DatabaseHelper.CACHE_TABLE, "rowid = ?", new String[] { String.valueOf(e.rowId) });
        }
    }
}
