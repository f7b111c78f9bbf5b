/*
 * Connects the bound service to the chat view activity. When the service connects, it stores the
 * binder as the activity's XmppFacade, marks the activity connected, takes the chat manager and
 * opens a chat with the activity's contact.
 */
package com.zaltetro.lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zaltetro.lib.service.XmppFacade;

class XmppServiceConnection2 implements ServiceConnection {
	final ChatViewActivity activity;

	XmppServiceConnection2(ChatViewActivity chatViewActivity) {
		activity = chatViewActivity;
	}

	public void onServiceDisconnected(ComponentName name) {
		  // On disconnect it only logs and leaves the activity's facade, chat and flag as they
		  // are.
		  Log.d(ChatViewActivity.TAG, "MainActivity.onServiceDisconnected");
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		  Log.d(ChatViewActivity.TAG, "MainActivity.onServiceConnected");
	      
		  // The cast holds only when the bound service returns an XmppFacade, as AppService.onBind
		  // does.
		  activity.xmppFacade = ((XmppFacade) binder);
	      activity.connected = true;
	      activity.chatManager = activity.xmppFacade.getChatManager();
	      
	      // Needs activity.contact to be set before binding. The chat targets the contact's full
	      // JID, resource included when it has one.
	      activity.chat = activity.chatManager.createChat(activity.contact.getFullJid(), new ChatViewMessageListener(this));
	}
}
