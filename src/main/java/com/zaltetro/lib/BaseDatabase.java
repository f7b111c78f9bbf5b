/*
 * Opens one pair of SQLite handles on the first construction of any subclass; because the fields
 * are static, all later subclass instances share them.
 */
package com.zaltetro.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDatabase
{

    BaseDatabase(Context context)
    {
        // The null check skips reopening once any subclass has already been constructed.
        if(writableDatabase == null)
        {
            DatabaseOpenHelper openhelper = new DatabaseOpenHelper(context);
            writableDatabase = openhelper.getWritableDatabase();
            readableDatabase = openhelper.getReadableDatabase();
        }
    }

    protected static SQLiteDatabase writableDatabase = null;
    protected static SQLiteDatabase readableDatabase = null;

}
