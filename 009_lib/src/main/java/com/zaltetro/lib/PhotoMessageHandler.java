/*
 * On a what == 1 message that carries a file path, checks that the extension maps to "photo", then
 * saves the path to chat history as an outgoing message (type 1), appends it to the on-screen list
 * and scrolls to the end. Any other file is only logged.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PhotoMessageHandler extends Handler {
	final ChatViewActivity activity;

	PhotoMessageHandler(ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void handleMessage(Message msg) {
		if (msg.what == 1 && msg.obj != null) {
			final String theLarge = (String) msg.obj;
			Log.d(ChatViewActivity.TAG, "theLarge:" + theLarge);
			if ("photo".equals(MimeTypeUtils.getFileType(StorageUtils
					.getFileExtension(theLarge)))) {
				Log.d(ChatViewActivity.TAG, "photo");
				ChatHistoryDao.getInstance(activity.getApplicationContext())
						.insertMessage(activity.peerName, theLarge, 1);
				final ChatMessage chatMessage = new ChatMessage();
				chatMessage.setTime(Utils.getCurrentTime());
				chatMessage.setFrom("我");
				chatMessage.setType(1);
				chatMessage.setContent(theLarge);
				activity.messages.add(chatMessage);
				activity.adapter.notifyDataSetChanged();
				// getCount minus one is the last row, so the new message comes into view.
				activity.listView.setSelection(activity.listView.getCount() - 1);
			} else {
				Log.d(ChatViewActivity.TAG, "not photo");
			}
		}
	}
}
