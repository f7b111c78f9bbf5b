/*
 * Links service binding to the chat activity: on connect it stores the binder as the XmppFacade,
 * creates the login task if there is none and executes it, marks the service bound, and opens a
 * chat with the configured target user whose incoming messages go to ChatMessageListener.
 */
package com.zaltetro.lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zaltetro.lib.service.XmppFacade;

class ChatServiceConnection implements ServiceConnection {
	final ChatActivity activity;

	ChatServiceConnection(final ChatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only logs; the fields set on connect are left as they are.
	 */
	public void onServiceDisconnected(final ComponentName name) {
		Log.d(ChatActivity.TAG, "onServiceDisconnected");
	}

	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		Log.d(ChatActivity.TAG, "onServiceConnected");
		this.activity.xmppFacade = (XmppFacade) binder;
		if (this.activity.loginTask == null) {
			this.activity.loginTask = new ChatActivity.LoginTask(this.activity,
					this.activity.loginHandler);
		}
		this.activity.loginTask.execute(
				new XmppFacade[] { this.activity.xmppFacade });
		this.activity.serviceBound = true;
		this.activity.chatManager = this.activity.xmppFacade.getChatManager();
		this.activity.chat = this.activity.chatManager.createChat(
				this.activity.settings.getTargetUser(), new ChatMessageListener(this));
	}
}
