/*
 * Runs on the activity's handler and turns one incoming Smack message into a ChatMessage. It
 * stores the message through MessageManager, appends it to the activity's list, scrolls to it and
 * vibrates. A body that starts with http and ends in an audio or image extension is treated as a
 * file. Its last path segment becomes the content, and uploadFile receives a local path on
 * external storage together with the link.
 */
package com.zaltetro.lib;

import android.app.Service;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

class MessageNotifyRunnable implements Runnable
{
	final LoginMessageListener owner;
	private final Message message;

	MessageNotifyRunnable(LoginMessageListener loginMessageListener, Message message)
	{
		this.owner = loginMessageListener;
		this.message = message;
	}
	
	public void run()
	{
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setTime(Utils.getCurrentTime());
		// The sender is the local part of the From address, without server or resource.
		chatMessage.setSender(StringUtils.parseName(message.getFrom()));
		chatMessage.setType(0);
		
		//判断是否图片和语音消息
		String body = this.message.getBody().trim();
		// The trimmed body is what is tested, and getBody() must not be null here or trim throws
		// NullPointerException.
		if(body.startsWith("http") && (body.endsWith(".amr") || body.endsWith(".jpg") || body.endsWith(".jpeg") || body.endsWith(".png") || body.endsWith(".bmp") || body.endsWith(".gif")))
		{
			Log.d(ChatActivity.TAG, this.message.getBody() + " 语音 or 图片");
			String[] names = body.split("/");
			// A link whose last slash-separated segment is pic.jpg gives contentString pic.jpg and
			// filename <external storage directory>/pic.jpg.
			String filename = Environment.getExternalStorageDirectory() + "/" + names[names.length-1];
			String contentString = names[names.length-1];
			Log.d(ChatActivity.TAG, "filename: " + filename);
			
			this.owner.owner.activity.uploadFile(filename, body);
			
			//保存语音或图片消息
			MessageManager.getInstance(this.owner.owner.activity.getApplicationContext()).saveMessage(StringUtils.parseName(this.message.getFrom()), contentString, 0);	
			
			// Only the file name, not the full link, is shown in the list.
			chatMessage.setContent(contentString);
		}
		else
		{
			//保存文字内容
			MessageManager.getInstance(this.owner.owner.activity.getApplicationContext()).saveMessage(this.owner.owner.activity.contactName, this.message.getBody(), 0);	
			
			// Text messages are saved under the activity's contactName, and media messages are
			// saved under the sender parsed from From.
			chatMessage.setContent(this.message.getBody());
		}
		
		this.owner.owner.activity.messages.add(chatMessage);
		
		// The adapter is notified after the add so that the list draws the new row.
		this.owner.owner.activity.messageAdapter.notifyDataSetChanged();	
		
		// Selecting the last index scrolls the list to the newest message.
		this.owner.owner.activity.listView.setSelection(this.owner.owner.activity.listView.getCount() - 1);

		//震动
		this.owner.owner.activity.vibrator = (Vibrator)this.owner.owner.activity.getSystemService(Service.VIBRATOR_SERVICE);   
		// With repeat index −1 this waits 100 ms and then vibrates for 400 ms, once.
		long[] pattern = {100, 400};   // 停止 开启
		this.owner.owner.activity.vibrator.vibrate(pattern, -1);   
	}
}
