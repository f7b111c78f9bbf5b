package com.zaltetro.lib.xmpp;

import java.io.Serializable;

/**
 * The text of an outgoing message; travels in an Intent as the extra "xmppMsg".
 */
public class XmppMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public XmppMsg(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
