/*
 * Logs the body of each incoming chat message under the chat activity's log tag and does nothing
 * else with it.
 */
package com.zaltetro.lib;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class ChatMessageListener2 implements MessageListener{
	final ChatCreatedListener owner;
	
	ChatMessageListener2(ChatCreatedListener chatCreatedListener) {
		owner = chatCreatedListener;
	}

	public void processMessage(Chat chat, Message message) {
		// String.valueOf turns a null body into the text "null" rather than handing null to the
		// logger.
		Log.d(ChatActivity.TAG, String.valueOf(message.getBody()));
	}
}
