/*
 * Receives messages for the chat opened by the service connection, logs each body and hands the
 * message to the chat view activity's handler for processing.
 */
package com.zaltetro.lib;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class ChatViewMessageListener implements MessageListener{
	final XmppServiceConnection2 owner;
	
	ChatViewMessageListener(XmppServiceConnection2 xmppServiceConnection) {
		owner = xmppServiceConnection;
	}

	public void processMessage(Chat chat, Message message) {
		Log.d(ChatViewActivity.TAG, String.valueOf(message.getBody()));
	      // Posting moves the work onto the handler's thread, so IncomingMessageTask changes the
	      // activity there rather than on the thread that delivered the packet.
	      owner.activity.handler.post(new IncomingMessageTask(this, message));
	}
}
