/*
 * Forwards each broadcast chat message to the open chat screen. It reads sender, body, voice
 * length, subject and thread extras, and passes them to KFChatActivity.instance.onMessageReceived.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import org.jivesoftware.smack.util.StringUtils;

public class KFMessageReceiver extends BroadcastReceiver {
	
    public void onReceive(Context context, Intent intent) 
    {
	    // Smack's parseName keeps only the part of the address before '@'.
	    String from = StringUtils.parseName(intent.getStringExtra("from"));
		
		/*
		 * 获取消息内容及录音时长
		 */
		String body = intent.getStringExtra("body");
		String voicelength = intent.getStringExtra("voicelength");
		String workgroupRoot = intent.getStringExtra("subject");
		String messageRecordId = intent.getStringExtra("thread");
		
		// 转发给当前打开的聊天界面
		if(KFChatActivity.instance != null)
		{
			// When no chat screen is open, the message is dropped here; this receiver stores
			// nothing.
			KFChatActivity.instance.onMessageReceived(from, body, workgroupRoot, messageRecordId, voicelength);
		}
    }
}
