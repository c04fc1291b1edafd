/*
 * Maps every resource call onto an in-memory SQLite database. The first path segment of the URI
 * picks one of three tables, all sharing one wide column set that covers both media and contact
 * fields. A numeric last segment narrows any operation to that _id. The tests register instances
 * under the media and contacts authorities, so the app's resolver calls land here.
 */
package com.lorveto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The host's part in tests: a system provider that Android supplies (MediaStore, Contacts), kept
 * in memory. A URI's first path segment names the table, and a numeric last segment its row.
 */
public class FakeProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path opens a database kept only in memory and lost with the provider.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"internal", "external", "contacts"}) {
            // Every table gets every column, so media rows and contact rows can go into any table
            // without a schema per table.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER,"
                    + " display_name TEXT, has_phone_number INTEGER, custom_ringtone TEXT, raw_contact_id TEXT)");
        }
        return true;
    }

    private static String where(Uri uri, String selection) {
        // For the path external/5 the selection gets "_id=5" ANDed in. For external alone the last
        // segment is the table name, so the selection passes through unchanged.
        String id = uri.getLastPathSegment();
        if (!TextUtils.isDigitsOnly(id)) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere("_id=" + id, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and sortOrder are not passed on, so rows come back in the table's own order.
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, null);
    }

    @Override
    public String getType(Uri uri) {
        // stringForQuery throws SQLiteDoneException when no row matches.
        return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM " + uri.getPathSegments().get(0)
                + " WHERE " + where(uri, null), null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the given URI, so inserting into contacts returns a URI that
        // where resolves back to that row.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed.
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed.
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
    }
}
