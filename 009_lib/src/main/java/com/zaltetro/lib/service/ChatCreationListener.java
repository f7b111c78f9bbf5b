/*
 * Attaches an IncomingMessageListener to each chat opened by a remote party; locally created chats
 * get none, and listeners reach the facade through this object.
 */
package com.zaltetro.lib.service;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

class ChatCreationListener implements ChatManagerListener {
	final XmppFacade facade;
	
	ChatCreationListener(XmppFacade facade){
		this.facade = facade;
	}
	
    @Override
    public void chatCreated(Chat chat, boolean createdLocally)
    {
    		if (!createdLocally)
    			chat.addMessageListener(new IncomingMessageListener(this));
    }
}
