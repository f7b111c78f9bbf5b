/*
 * Immutable room-message value, set once through the constructor, which takes the nick before the
 * message text.
 */
package com.zaltetro.lib.ui.entity;

/**
 * A message of a chat room as KFMUCChatActivity shows it (room_message table).
 */
public class KFMUCChatEntity {

    private String msg;
    private String nick;
    private String time;
    private int issend;

    public KFMUCChatEntity(String nick, String msg, String time, int issend) {
        this.nick = nick;
        this.msg = msg;
        this.time = time;
        this.issend = issend;
    }

    public String getMsg() {
        return msg;
    }

    public String getNick() {
        return nick;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the int flag as given, not a boolean.
     */
    public int isSend() {
        return issend;
    }
}
