package com.zaltetro.lib.ui.entity;

/**
 * A chat room: its jid and, for hosted rooms, its name (XmppMuc).
 */
public class KFChatGroupsEntity {

    private String jid;
    private String name;

    public KFChatGroupsEntity(String jid) {
        this.jid = jid;
    }

    public KFChatGroupsEntity(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }
}
