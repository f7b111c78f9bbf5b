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
			if (this.intent == null) {
				return;
			} else {
				final Uri data = this.intent.getData();
				final String path = ImageUtils.getAbsoluteImagePath(data);
				if (Utils.isEmpty(path)) {
					activity.largeImagePath = ImageUtils.queryImagePath(activity, data);
				} else {
					activity.largeImagePath = path;
				}
				if (!"photo".equals(MimeTypeUtils
						.getFileType(StorageUtils.getFileExtension(activity.largeImagePath)))) {
					return;
				}
			}
		} else if (this.requestType == 3) {
			Log.d(ChatViewActivity.TAG, "take picture");
		}
		Log.d(ChatViewActivity.TAG, " theLarge:" + activity.largeImagePath);
		new ChatViewActivity.UploadImageTask(activity).execute(new String[] { activity.largeImagePath });
		
		Message message = new Message();
    	message.what = 1;
    	message.obj = activity.largeImagePath;
    	handler.sendMessage(message);
		
	}
}
