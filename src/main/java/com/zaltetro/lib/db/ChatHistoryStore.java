/*
 * Keeps one conversation row for each pair of current user and peer name. addHistory first reads
 * the existing count, then either inserts a row with count 1 or updates the row with the new time,
 * type, summary and the count plus one. The read and the write are separate statements.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

/**
 * The conversation list (table conversation): one row per peer with the last summary and a
 * count of the rows added since. KFConversationHelper of 001/007 is the same class.
 */
public class ChatHistoryStore extends DatabaseBase {

    /**
     * Created lazily on first use, and the context passed first is the one kept.
     */
    private static ChatHistoryStore instance = null;
    private final KFSettingsManager settingsManager;

    private ChatHistoryStore(Context context) {
        super(context);
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }

    public static ChatHistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new ChatHistoryStore(context);
        }
        return instance;
    }

    public boolean addHistory(String name, String summary, String type) {
        String me = settingsManager.getUsername();
        Cursor cursor = readableDb.query("conversation", new String[] { "count" },
                "me = ? and name = ?", new String[] { me, name }, null, null, null);
        // -1 marks that no row exists yet for this user and peer.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("me", me);
        values.put("name", name);
        values.put("time", KFUtils.getDate());
        values.put("type", type);
        values.put("msg", summary);
        // Example: a missing row gives -1, and -1 + 1 = 0 is raised to 1; an existing count of 4
        // becomes 5.
        values.put("count", count + 1 < 1 ? 1 : count + 1);
        if (count == -1) {
            // Reports success when the insert returned a row id, or when the update matched at
            // least one row.
            return writableDb.insert("conversation", null, values) != -1;
        }
        return writableDb.update("conversation", values, "me = ? and name = ?",
                new String[] { me, name }) > 0;
    }
}
