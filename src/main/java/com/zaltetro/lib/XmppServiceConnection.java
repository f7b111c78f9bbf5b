/*
 * Binds the chat screen to the XMPP service. Once connected, it stores the facade, runs a login
 * task for the activity's username, marks the activity connected and opens a chat with the
 * contact's bare JID.
 */
package com.zaltetro.lib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zaltetro.lib.service.XmppFacade;

// XmppFacade服务连接类
class XmppServiceConnection implements ServiceConnection {
    final ChatActivity activity;

    XmppServiceConnection(ChatActivity chatactivity)
    {
       activity = chatactivity;
    }

    public void onServiceDisconnected(ComponentName name)
    {
        Log.d(ChatActivity.TAG, "onServiceDisconnected");
    }

    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d(ChatActivity.TAG, "onServiceConnected");
        // The cast needs the bound service to return an XmppFacade as its binder.
        activity.xmppFacade = (XmppFacade)service;
        if(activity.loginTask == null)
            activity.loginTask = new LoginTask(activity, activity.username);
        
        // execute returns at once, so the chat below is created before the login finishes.
        activity.loginTask.execute(new XmppFacade[] {
            activity.xmppFacade
        });
        
        activity.connected = true;
        activity.chatManager = activity.xmppFacade.getChatManager();
        // The chat comes from the facade's chat manager, and its listener receives this
        // connection, which gives it access to the activity.
        activity.chat = activity.chatManager.createChat(activity.contact.getBareJid(), new ChatMessageListener(this));
    }
}
