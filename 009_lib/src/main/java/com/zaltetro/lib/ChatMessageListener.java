/*
 * Receives each incoming Smack chat message, logs its body and posts it as a MessagePostTask to
 * the activity's handler, so processing runs on the handler's thread instead of the listener's.
 */
package com.zaltetro.lib;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class ChatMessageListener implements MessageListener {
	final ChatServiceConnection connection;

	ChatMessageListener(final ChatServiceConnection connection) {
		this.connection = connection;
	}
	
	public void processMessage(final Chat chat, final Message message) {
		Log.d(ChatActivity.TAG, String.valueOf(message.getBody()));
		connection.activity.handler.post(new MessagePostTask(this,
				message));
	}
}
