/*
 * Appends room messages with a sender nick to room_message for the signed-in user. These are the
 * same rows MessageDatabase reads, since both use the handles shared through DatabaseBase.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;

import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

/**
 * Room messages (table room_message). KFGroupMessageHelper of 001 is the same class.
 */
public class MucHistoryStore extends DatabaseBase {

    /**
     * Created lazily on first use, and the context passed first is the one kept.
     */
    private static MucHistoryStore instance = null;
    private final KFSettingsManager settingsManager;

    private MucHistoryStore(Context context) {
        super(context);
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }

    public static MucHistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new MucHistoryStore(context);
        }
        return instance;
    }

    /** Returns the new row's _id, or -1 if it was not stored. */
    public long addHistory(String mucjid, String nick, String msg, int issend) {
        ContentValues values = new ContentValues();
        values.put("me", settingsManager.getUsername());
        values.put("mucjid", mucjid);
        values.put("nick", nick);
        values.put("time", KFUtils.getDate());
        values.put("msg", msg);
        values.put("issend", issend);
        return writableDb.insert("room_message", null, values);
    }
}
