/*
 * On each new XMPP connection, stores it in XmppMuc's shared static connection and registers an
 * invitation handler on it.
 */
package com.zaltetro.lib.xmpp;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

class XmppMuc$1 extends XmppConnectionChangeListener {
	final XmppMuc outer;
	
	XmppMuc$1(XmppMuc out)
	{
		outer = out;
	}
	
	@Override
	public void newConnection(final XMPPConnection conn)
	{
		XmppMuc.connection = conn;
		
		MultiUserChat.addInvitationListener(conn, new XmppMuc$1$1(this));
		
	}
}
