/*
 * Plain roster value. After construction only the jid can change, through setJid; nick and
 * relation come from the three-argument constructor or stay null and 0.
 */
package com.zaltetro.lib.ui.entity;

/**
 * One roster row: the contact's jid, nickname and relation code (RosterDao).
 */
public class KFRosterEntity {

    private String jid;
    private String nick;
    private int relation;

    public KFRosterEntity() {
    }

    public KFRosterEntity(String jid, String nick, int relation) {
        this.jid = jid;
        this.nick = nick;
        this.relation = relation;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNick() {
        return nick;
    }

    public int getRelation() {
        return relation;
    }
}
