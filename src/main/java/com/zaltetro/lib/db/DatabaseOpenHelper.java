/*
 * Creates the local SQLite store for chat data, with five tables: conversation, message, roster,
 * room and room_message. Each table has an autoincrementing _id and a me column alongside its own
 * fields. The schema is built by plain CREATE TABLE statements the first time the database is
 * opened.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String tag
            = DatabaseOpenHelper.class.getSimpleName();

    /**
     * The constructor is package-private, so only classes in com.zaltetro.lib.db can open the
     * database through this helper.
     */
    DatabaseOpenHelper(final Context c) {
        // The file is zaltetro.db at schema version 1. onCreate runs only when the file does not
        // exist yet.
        super(c, "zaltetro.db", null, 1);
        Log.d(tag, "DatabaseOpenHelper.construct");
    }

    public void onCreate(final SQLiteDatabase db) {
        Log.d(tag, "DatabaseOpenHelper.onCreate");
        // The statements run in this order inside onCreate, and none of them uses IF NOT EXISTS.
        db.execSQL("CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, me TEXT,name TEXT, time TEXT,type TEXT,msg TEXT)");
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, me TEXT,name TEXT, time TEXT, msg TEXT, voiceLength TEXT, issend INTEGER )");
        db.execSQL("CREATE TABLE roster (_id INTEGER PRIMARY KEY AUTOINCREMENT, me TEXT,jid TEXT, nick TEXT, time TEXT, relation INTEGER )");
        // Rooms and room messages identify a room by mucjid, while roster rows use jid.
        db.execSQL("CREATE TABLE room (_id INTEGER PRIMARY KEY AUTOINCREMENT, me TEXT, mucjid TEXT, nick TEXT, time TEXT)");
       	db.execSQL("CREATE TABLE room_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, me TEXT, mucjid TEXT, nick TEXT, time TEXT,msg TEXT, voiceLength TEXT, issend INTEGER )");
    }

    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        Log.d(tag, "DatabaseOpenHelper.onUpgrade");
    }

}
