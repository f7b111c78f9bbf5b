/*
 * Creates the database file at version 1 with a conversation table and a message table;
 * BaseDatabase opens its shared handles through it.
 */
package com.zaltetro.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{

    DatabaseOpenHelper(Context context)
    {
        super(context, "zaltetro.db", null, 1);
        Log.d(TAG, "DatabaseOpenHelper.construct");
    }

    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "DatabaseOpenHelper.onCreate");
        // Each conversation row keeps a count, a peer name, a time and a message text.
        String sql = "CREATE TABLE conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, name TEXT, time TEXT,msg TEXT)";
        db.execSQL(sql);
        // Each message row keeps a peer name, a time, text or a file name, a voiceLength and an
        // issend integer.
        sql = "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time TEXT, msg TEXT, voiceLength TEXT, issend INTEGER )";
        db.execSQL(sql);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs, so a version raised above 1 would leave both tables unchanged.
        Log.d(TAG, "DatabaseOpenHelper.onUpgrade");
    }

    private static final String TAG = DatabaseOpenHelper.class.getSimpleName();
}
