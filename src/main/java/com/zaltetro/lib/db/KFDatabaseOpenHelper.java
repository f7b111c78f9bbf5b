/*
 * Creates the SQLite file for stored chat messages and, only when that file is new, builds its
 * single message4 table, whose column names KFMessageDatabase uses as string literals.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltetro.lib.utils.KFLog;

/**
 * Owns the message4 table in zaltetro4.db; a table schema change also needs DATABASE_VERSION
 * raised.
 */
public class KFDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 4;

    /*消息表*/
    public static final String MESSAGE_TABLE_NAME4 = "message4";
    /**
     * _id autoincrements, so later rows get larger ids and KFMessageDatabase can order by _id desc
     * to get newest first; msgid has no UNIQUE constraint, so one msgid can appear on several
     * rows.
     */
    private static final String MESSAGE_TABLE_CREATE4 =
            "CREATE TABLE " + MESSAGE_TABLE_NAME4 + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "msgid TEXT,"
            + "sessionid TEXT,"
            + "username TEXT,"
            + "workgroupname TEXT, "
            + "agentname TEXT, "
            + "agentnickname TEXT, "
            + "agentavatar TEXT, "
            + "content TEXT, "
            + "type TEXT, "
            + "voicelength TEXT, "
            + "issend INTEGER, "
            + "isread INTEGER, "
            + "timestamp TEXT, "
            + "sendstatus INTEGER"
            + ")";
    
    KFDatabaseOpenHelper(Context context) {
        // onCreate runs only when zaltetro4.db does not exist yet.
        super(context, "zaltetro4.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MESSAGE_TABLE_CREATE4);
    }

    /**
     * Only writes a log line, so when DATABASE_VERSION rises above an existing file's version,
     * message4 keeps its old columns and rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    	
        KFLog.d("onUpgrade");
    }
}
