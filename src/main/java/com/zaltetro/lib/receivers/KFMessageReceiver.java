/*
 * Takes an incoming chat message delivered as string extras on a broadcast; when a chat screen
 * instance exists it marks the message read and forwards every field to it, otherwise it only logs
 * receipt.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFLog;

public class KFMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras come back as null and are passed on unchecked.
		String msgid = intent.getStringExtra("msgid");
		String workgroupname = intent.getStringExtra("from");
		String sessionid = intent.getStringExtra("sessionid");
		String body = intent.getStringExtra("body");
		String voiceLength = intent.getStringExtra("voicelength");
		String subject = intent.getStringExtra("subject");
		String thread = intent.getStringExtra("thread");

		//接收到消息
		KFLog.d( "message received");

		//判断是否在聊天界面，如果在，则标记消息为已读并动态更新消息列表
		if (null != KFChatActivity.getInstance()) {
			
			// Marking happens by message id before the screen is notified.
			KFMessageHelper.markMessageAsRead(msgid);

			//收到消息后，调用KFChatActivity的messageReceived()函数，实时更新ListView
			KFChatActivity.getInstance().messageReceived(msgid,sessionid, workgroupname,body, subject, thread, voiceLength);
		}
	}

}
