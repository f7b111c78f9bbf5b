package com.zaltetro.lib.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told by KFXmppManager each time a new connection to the server is ready.
 */
public abstract class XmppConnectionChangeListener {

    public abstract void newConnection(XMPPConnection connection);
}
