/*
 * Logs each incoming message body and posts a MessageNotifyRunnable to the login task's activity
 * handler, which stores and shows the message and vibrates.
 */
package com.zaltetro.lib;

import android.util.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

class LoginMessageListener implements MessageListener {
    final LoginTask owner;

    LoginMessageListener(LoginTask loginTask) {
      this.owner = loginTask;
    }
    
	public void processMessage(Chat chat, Message message) {
      Log.d(ChatActivity.TAG, String.valueOf(message.getBody()));
      // Posting defers the storage and list updates to the handler's thread.
      this.owner.activity.handler.post(new MessageNotifyRunnable(this, message));
    }
  }
