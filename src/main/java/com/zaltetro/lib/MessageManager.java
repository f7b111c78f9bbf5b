/*
 * Acts as the process-wide entry point for chat history. It checks arguments, then delegates to
 * MessageDao's static methods, stamping each saved message with Utils.getCurrentTime.
 */
package com.zaltetro.lib;

import android.content.Context;

import java.util.ArrayList;

public class MessageManager {

    private static MessageManager instance = null;

    /**
     * Constructs a MessageDao for its BaseDatabase setup; the object itself is not kept.
     */
    private MessageManager(Context context) {
        new MessageDao(context);
    }

    public static MessageManager getInstance(Context context) {
        // The first caller's context is the one used; later contexts are ignored.
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public boolean saveVoiceMessage(String contactName, String content, String duration, int type) {
        // An apostrophe in the name or content makes the save return false, and nothing is
        // written.
        if (contactName.contains("'") || content.contains("'"))
            return false;
        return MessageDao.insertVoiceMessage(contactName, Utils.getCurrentTime(), content, duration, type);
    }

    public boolean saveMessage(String contactName, String content, int type) {
        if (contactName.contains("'") || content.contains("'"))
            return false;
        return MessageDao.insertMessage(contactName, Utils.getCurrentTime(), content, type);
    }

    public boolean deleteMessages(String phone) {
        if (phone.contains("'"))
            return false;
        return MessageDao.deleteMessages(phone);
    }

    public ArrayList queryMessages(String phone) {
        // No apostrophe check here; the query binds the name as a parameter.
        return MessageDao.queryMessages(phone);
    }
    
}
