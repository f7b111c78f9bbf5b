/*
 * Works out on a worker thread which image to send. For request type 2 it reads the picked URI,
 * tries getPathFromUri first and getPathFromActivityUri second, and stops unless the extension
 * maps to "photo". Any other type, including 3, uses whatever lastMessage already holds. The path
 * then goes to an UploadFileTask and, as a what = 1 message, to the handler.
 */
package com.zaltetro.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PickImageThread extends Thread {
	private final Handler handler;
	private final Intent intent;
	private final int requestType;
	final ChatViewActivity activity;

	PickImageThread(final ChatViewActivity activity, final int requestType,
			final Intent intent, final Handler handler) {
		this.activity = activity;
		this.requestType = requestType;
		this.intent = intent;
		this.handler = handler;
	}

	public void run() {
		if (this.requestType == 2) {
			Log.d(ChatViewActivity.TAG, "pick picture");
			// A null intent ends the thread with nothing uploaded and no message sent.
			if (this.intent == null) {
				return;
			} else {
				final Uri data = this.intent.getData();
				final String path = ImageUtils.getPathFromUri(data);
				if (Utils.isEmpty(path)) {
					activity.lastMessage = ImageUtils.getPathFromActivityUri(activity, data);
				} else {
					activity.lastMessage = path;
				}
				if (!"photo".equals(MediaTypeMap
						.getMediaType(StorageUtils.getFileExtension(activity.lastMessage)))) {
					return;
				}
			}
		} else if (this.requestType == 3) {
			Log.d(ChatViewActivity.TAG, "take picture");
		}
		Log.d(ChatViewActivity.TAG, " theLarge:" + activity.lastMessage);
		activity.new UploadFileTask().execute(new String[] { activity.lastMessage });
		
		// The handler receives the same path that was passed to the upload.
		Message message = new Message();
    	message.what = 1;
    	message.obj = activity.lastMessage;
    	handler.sendMessage(message);
		
	}
}
