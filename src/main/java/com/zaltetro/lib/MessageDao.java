/*
 * Gives static access to the "message" table through database handles inherited from BaseDatabase.
 * Inserts build a ContentValues row of contact name, time, text and direction flag; voice rows
 * also carry a length. Queries read the same four columns back into ChatMessage objects. The
 * constructor only passes the context on to BaseDatabase.
 */
package com.zaltetro.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class MessageDao extends BaseDatabase {

    MessageDao(Context context) {
        super(context);
    }

    public static boolean insertMessage(String contactName, String datetime, String content, int type) {
        ContentValues values = buildValues(contactName, datetime, content, type);
        // SQLiteDatabase.insert returns -1 on failure, which becomes false; otherwise the new row
        // id is discarded.
        long ret = writableDatabase.insert("message", null, values);
        return (ret != -1) ? true : false;
    }

    public static boolean insertVoiceMessage(String contactName, String datetime, String content, String duration, int type) {
        ContentValues values = buildVoiceValues(contactName, datetime, content, duration, type);
        long ret = writableDatabase.insert("message", null, values);
        return (ret != -1) ? true : false;
    }

    public static boolean deleteMessages(String contactName) {
        // The name is bound to the "?" placeholder rather than pasted into the clause.
        int ret = writableDatabase.delete("message", "name = ?", new String[] {contactName});
        return (ret == 1) ? true : false;
    }

    public static ArrayList queryMessages(String contactName) {
        ArrayList messages = new ArrayList();
        // Column indexes 0 to 3 below follow this projection order. No orderBy is given, so rows
        // come back in whatever order SQLite returns them.
        Cursor cursor = readableDatabase.query("message", new String[] {"name", "time", "msg", "issend"},
                "name = ?", new String[] {contactName}, null, null, null);
        int numberOfMessages = cursor.getCount();
        cursor.moveToFirst();
        // Walks exactly getCount rows, so an empty result gives an empty list without reading the
        // cursor.
        for (int i = 0; i < numberOfMessages; i++) {
            String sender = cursor.getString(0);
            String dateTime = cursor.getString(1);
            String content = cursor.getString(2);
            int direction = cursor.getInt(3);
            // The name column is passed as the sender argument for every row; only issend records
            // the direction.
            messages.add(new ChatMessage(sender, dateTime, content, direction));
            cursor.moveToNext();
        }
        cursor.close();
        return messages;
    }

    private static ContentValues buildValues(String contactName, String datetime, String content, int type) {
        ContentValues values = new ContentValues();
        values.put("name", contactName);
        values.put("time", datetime);
        values.put("msg", content);
        values.put("issend", type);
        return values;
    }

    private static ContentValues buildVoiceValues(String contactName, String datetime, String content, String duration, int type) {
        ContentValues values = new ContentValues();
        values.put("name", contactName);
        values.put("time", datetime);
        // Only voice rows set voiceLength; text rows leave that column unset.
        values.put("voiceLength", duration);
        values.put("msg", content);
        values.put("issend", type);
        return values;
    }
}
