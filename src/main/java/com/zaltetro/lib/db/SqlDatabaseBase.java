/*
 * Exposes DatabaseBase's shared handles under other static names. Each constructor copies them
 * after the base has opened or reopened the database, so they are current only once a subclass has
 * been constructed.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * DatabaseBase under the field names MessageStore uses.
 */
public abstract class SqlDatabaseBase extends DatabaseBase {

    protected static SQLiteDatabase writableDatabase = null;
    protected static SQLiteDatabase readableDatabase = null;

    SqlDatabaseBase(Context context) {
        super(context);
        writableDatabase = writableDb;
        readableDatabase = readableDb;
    }
}
