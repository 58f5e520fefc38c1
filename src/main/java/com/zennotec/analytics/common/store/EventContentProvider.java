/*
 * Serves two stores behind one content provider, chosen by the URI's last path segment. Events go
 * to a SQLite table with an autoincrement id, a creation time and an instant flag. Key-value
 * entries go to private SharedPreferences, keyed by the URI's key query parameter. Any other last
 * segment makes every operation throw IllegalArgumentException. Key-value writes store the value
 * as text, and reads return a one-column cursor with zero or one row, so callers must parse the
 * text back to their type.
 */
package com.zennotec.analytics.common.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SDK's event cache at "&lt;applicationId&gt;.EventContentProvider": events in the SQLite
 * database "hn_db" (…/events), and the SDK's key-value data (…/app_kv_data?key=K), kept as text.
 */
public class EventContentProvider extends ContentProvider {
    private static final String EVENTS = "events";
    private static final String KV = "app_kv_data";
    /**
     * Created in onCreate; the database file itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1: the table is created only when the database file does not yet exist.
        helper = new SQLiteOpenHelper(getContext(), "hn_db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL,"
                        + " created_at INTEGER NOT NULL, is_instant_event INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private SharedPreferences kv() {
        return getContext().getSharedPreferences("hn_app_kv_data", Context.MODE_PRIVATE);
    }

    private static String table(Uri uri) {
        String path = uri.getLastPathSegment();
        // Only the last segment is checked, so any path ending in events or app_kv_data matches.
        if (EVENTS.equals(path) || KV.equals(path)) return path;
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (KV.equals(table(uri))) {
            String key = uri.getQueryParameter("key");
            // values must hold the value under the same name as the key parameter; if it is
            // missing, String.valueOf stores the text "null". apply writes to disk asynchronously.
            kv().edit().putString(key, String.valueOf(values.get(key))).apply();
            return uri;
        }
        long id = helper.getWritableDatabase().insert(EVENTS, null, values);
        // SQLite reports a failed insert as -1, which becomes a null URI. Otherwise the new row id
        // is appended, e.g. …/events/42.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (KV.equals(table(uri))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            String value = kv().getString(uri.getQueryParameter("key"), null);
            if (value != null) cursor.addRow(new Object[]{value});
            return cursor;
        }
        return helper.getReadableDatabase().query(EVENTS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Key-value entries are replaced through insert, so update changes nothing for them and
        // returns 0.
        if (KV.equals(table(uri))) return 0;
        return helper.getWritableDatabase().update(EVENTS, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (KV.equals(table(uri))) {
            kv().edit().remove(uri.getQueryParameter("key")).apply();
            // Returns 1 whether or not the key existed.
            return 1;
        }
        return helper.getWritableDatabase().delete(EVENTS, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
