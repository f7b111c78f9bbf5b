/*
 * Gives each chat that the other side opens an IncomingMessageListener tied back to the facade;
 * chats this client opens get none.
 */
package com.zaltetro.lib.service;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

class FacadeChatListener implements ChatManagerListener{
	final XmppFacade facade;
	
	FacadeChatListener(XmppFacade facade){
		this.facade = facade; 
	}
	
	@Override
	public void chatCreated(Chat chat, boolean locallyInitiated) {
		if (locallyInitiated == false)
			chat.addMessageListener(new IncomingMessageListener(this));
	}
}
