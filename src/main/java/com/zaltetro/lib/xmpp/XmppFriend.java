package com.zaltetro.lib.xmpp;

/**
 * A roster contact with its presence, as XmppBuddies broadcasts it.
 */
public class XmppFriend {

    public String userId;
    public String name;
    public String status;
    public int state;

    public XmppFriend(String userId, String name, String status, int state) {
        this.userId = userId;
        this.name = name;
        this.status = status;
        this.state = state;
    }
}
