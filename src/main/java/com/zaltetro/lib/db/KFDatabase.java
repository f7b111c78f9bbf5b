/*
 * Opens the KFDatabaseOpenHelper database and shares its writable and read-only handles with every
 * subclass through static fields. A closed handle is reopened by the next subclass constructed.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class KFDatabase {

    protected static SQLiteDatabase database = null;
    protected static SQLiteDatabase databaseRO = null;

    KFDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            KFDatabaseOpenHelper openHelper = new KFDatabaseOpenHelper(context);
            database = openHelper.getWritableDatabase();
            databaseRO = openHelper.getReadableDatabase();
        }
    }
}
