/*
 * Stores, lists and deletes queue chat messages in room_message, scoped to the signed-in username
 * from KFSettingsManager and to a room or workgroup jid. addMessage stamps each row with the
 * current date. getMessages returns the rows in _id order as KFQChatEntity objects.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue chat's messages, kept per room or workgroup in the room_message table.
 */
public class MessageDatabase extends DatabaseBase {

    /**
     * Created lazily on first use, and the context passed first is the one kept.
     */
    private static MessageDatabase instance = null;
    private final KFSettingsManager settingsManager;

    private MessageDatabase(Context context) {
        super(context);
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }

    public static MessageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabase(context);
        }
        return instance;
    }

    /** Returns the new row's _id, or -1 if it was not stored. */
    public long addMessage(String mucjid, String msg, int issend) {
        ContentValues values = new ContentValues();
        // The username is read on every call, so rows belong to whoever is signed in at the time.
        values.put("me", settingsManager.getUsername());
        values.put("mucjid", mucjid);
        values.put("time", KFUtils.getDate());
        values.put("msg", msg);
        values.put("issend", issend);
        return writableDb.insert("room_message", null, values);
    }

    public List<KFQChatEntity> getMessages(String mucjid) {
        List<KFQChatEntity> messages = new ArrayList<KFQChatEntity>();
        // Ordering by _id keeps insertion order. addMessage sets neither nick nor voiceLength;
        // rows written by MucHistoryStore.addHistory carry a nick.
        Cursor cursor = readableDb.query("room_message",
                new String[] { "_id", "nick", "time", "msg", "voiceLength", "issend" },
                "me = ? and mucjid = ?",
                new String[] { settingsManager.getUsername(), String.valueOf(mucjid) },
                null, null, "_id");
        while (cursor.moveToNext()) {
            KFQChatEntity entity = new KFQChatEntity();
            entity.setId(cursor.getInt(0));
            entity.setName(cursor.getString(1));
            // The stored time goes into the entity's date, and voiceLength goes into its time.
            entity.setDate(cursor.getString(2));
            entity.setText(cursor.getString(3));
            entity.setTime(cursor.getString(4));
            entity.setSend(cursor.getInt(5));
            entity.setMucjid(mucjid);
            messages.add(entity);
        }
        cursor.close();
        return messages;
    }

    /**
     * Deletes by _id alone, without the user check the other queries apply.
     */
    public boolean deleteMessage(int id) {
        return writableDb.delete("room_message", "_id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public boolean clearMessages(String mucjid) {
        // Returns true even when no row matched, because a delete count of 0 passes >= 0.
        return writableDb.delete("room_message", "me = ? and mucjid = ?",
                new String[] { settingsManager.getUsername(), String.valueOf(mucjid) }) >= 0;
    }
}
