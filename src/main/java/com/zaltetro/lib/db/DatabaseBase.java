package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens zaltetro.db (DatabaseOpenHelper) once for the older tables: message, conversation,
 * roster, room, room_message. The same class as BaseDatabase of 005.
 */
public abstract class DatabaseBase {

    protected static SQLiteDatabase writableDb = null;
    protected static SQLiteDatabase readableDb = null;

    DatabaseBase(Context context) {
        if (writableDb == null || !writableDb.isOpen()) {
            DatabaseOpenHelper openHelper = new DatabaseOpenHelper(context);
            writableDb = openHelper.getWritableDatabase();
            readableDb = openHelper.getReadableDatabase();
        }
    }
}
