package com.zaltetro.lib.service;

import java.io.Serializable;

/**
 * What the host hands the simple chat app's screens in the extra
 * com.zaltetro.lib.username.serialize: the visitor's name and the agent's JID.
 */
public class UsernameAndKefu implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String kefuJID;

    public UsernameAndKefu(String username, String kefuJID) {
        this.username = username;
        this.kefuJID = kefuJID;
    }

    public String getUsername() {
        return username;
    }

    public String getKefuJID() {
        return kefuJID;
    }
}
