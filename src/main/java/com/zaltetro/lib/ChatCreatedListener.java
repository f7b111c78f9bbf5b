/*
 * Attaches a listener that logs message bodies to each chat that a remote party opens; chats
 * created on this side get no listener here.
 */
package com.zaltetro.lib;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

class ChatCreatedListener implements ChatManagerListener{
		final LoginTask owner;
		
		ChatCreatedListener(LoginTask task) {
			this.owner = task;
		}

		public void chatCreated(Chat chat, boolean createdLocally) {
			if(!createdLocally){
				chat.addMessageListener(new ChatMessageListener2(this));
			}
				
		}
}
