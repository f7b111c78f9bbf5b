/*
 * Handles an incoming chat-message broadcast by reading the message fields from the intent extras.
 * The message is marked read and handed to the chat activity only while an instance of that
 * activity exists.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;

/**
 * Receive message from KeFu!
 */
public class KFMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    	String msgid = intent.getStringExtra("msgid");
		// The sender arrives in the "from" extra and is used as the workgroup name.
		String workgroupname = intent.getStringExtra("from");
		String sessionid = intent.getStringExtra("sessionid");
		String body = intent.getStringExtra("body");
		String voiceLength = intent.getStringExtra("voicelength");
		String subject = intent.getStringExtra("subject");
		String thread = intent.getStringExtra("thread");
		
		// With no chat activity instance, the broadcast is dropped and the message is neither
		// marked read nor delivered.
		if (null != KFChatActivity.getInstance()) {
			
			KFMessageHelper.markMessageAsRead(msgid);

			KFChatActivity.getInstance().messageReceived(msgid, sessionid, workgroupname, body, subject, thread, voiceLength);
		}
    }
}
