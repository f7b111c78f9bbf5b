/*
 * Receives Smack chat messages and logs each body. It then posts an IncomingMessageTask2 on the
 * activity's handler, so the storage and list work runs on that handler's thread rather than the
 * calling one.
 */
package com.zaltetro.lib;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class ChatMessageListener implements MessageListener {

    final XmppServiceConnection host;

    ChatMessageListener(XmppServiceConnection xmppServiceConnection) {
        host = xmppServiceConnection;
    }
	
	@Override
	public void processMessage(Chat chat, final Message messages){
		// String.valueOf keeps a null body from throwing; it is logged as "null".
		Log.d(ChatActivity.TAG, String.valueOf(messages.getBody()));
		
		this.host.activity.handler.post(new IncomingMessageTask2(this, messages));
	}
}
