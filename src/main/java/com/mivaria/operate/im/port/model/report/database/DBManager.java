/*
 * Singleton around a SQLite helper that keeps report events as opaque blobs in one table, ordered
 * by an autoincrement id. open must be called before the other methods, because they all use the
 * helper. Each method locks the instance, so reads and writes never interleave.
 */
package com.mivaria.operate.im.port.model.report.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The report events waiting for upload, kept in SQLite.
 */
public class DBManager {

    private static final DBManager INSTANCE = new DBManager();

    private SQLiteOpenHelper helper;

    public static DBManager getInstance() {
        return INSTANCE;
    }

    /**
     * Repeated calls keep the first helper. The database file opens lazily, on the first call to
     * getWritableDatabase or getReadableDatabase.
     */
    public synchronized void open(Context context) {
        if (helper != null) {
            return;
        }
        // Schema version 1. onUpgrade does nothing.
        helper = new SQLiteOpenHelper(context, "thee_im_report.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized boolean isOpen() {
        return helper != null;
    }

    public synchronized void insert(List<byte[]> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, marked successful only if the loop finishes without throwing; otherwise
        // endTransaction rolls back every row.
        db.beginTransaction();
        try {
            for (byte[] event : events) {
                ContentValues values = new ContentValues();
                values.put("data", event);
                db.insert("events", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The kept events by row id, oldest first.
     */
    public synchronized Map<Long, byte[]> all() {
        Map<Long, byte[]> out = new LinkedHashMap<>();
        // The query sorts by id, and the LinkedHashMap keeps that order for callers.
        try (Cursor cursor = helper.getReadableDatabase().query("events", new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                out.put(cursor.getLong(0), cursor.getBlob(1));
            }
        }
        return out;
    }

    public synchronized void delete(List<Long> ids) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One delete per id, with no transaction. Ids already gone delete nothing.
        for (Long id : ids) {
            db.delete("events", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public synchronized int count() {
        // The long row count is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "events");
    }
}
