/*
 * Runs on its own thread once an image has been picked (request code 2) or taken (request code 3).
 * It settles the image path into activity.lastMessage, starts an upload task for that path and
 * posts the path to the given handler as a what == 1 message.
 */
package com.zaltetro.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 实现从相册选择图，这里要处理选择的图片，放到回话列表中
 */
class PickPictureThread extends Thread {

	private final int requestCode;

	private final Intent data;

	private final Handler handler;

	final ChatViewActivity activity;

	PickPictureThread(ChatViewActivity chatviewactivity, int requestCode1,
			Intent intent, Handler handler)
	{
		activity = chatviewactivity;
		requestCode = requestCode1;
		data = intent;
		this.handler = handler;
	}

	public void run()
	{
		// Code 2 derives the path from the returned intent; code 3 and any other code reuse the
		// lastMessage already set on the activity.
		if (requestCode == 2) {
			Log.d(ChatViewActivity.TAG, "pick picture");
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			String filename = ImageUtils.getPathFromUri(uri);
			// When the direct lookup yields nothing, the activity-based resolver is tried instead.
			if (Utils.isEmpty(filename)) {
				activity.lastMessage = ImageUtils
						.getPathFromActivityUri(activity, uri);
			} else {
				activity.lastMessage = filename;
			}
			String extension = FileExtension
					.getFileExtension(activity.lastMessage);
			String mimetype = MediaTypeMap.getMediaType(extension);
			// A picked file that is not a photo stops here, with no upload and no message.
			if (!"photo".equals(mimetype)) {
				return;
			}

		} else if (requestCode == 3) {
			Log.d(ChatViewActivity.TAG, "take picture");

		}
		Log.d(ChatViewActivity.TAG,
				(new StringBuilder(" theLarge:")).append(activity.lastMessage)
						.toString());

		// 上传大图
		(activity.new UploadFileTask())
				.execute(new String[] { activity.lastMessage });

		// 发送大图消息列表
		Message msg = new Message();
		// The receiver checks what == 1 and a non-null obj, as PhotoMessageHandler does.
		msg.what = 1;
		msg.obj = activity.lastMessage;
		// sendMessage moves the path to the handler's looper thread, where the list may be
		// updated.
		handler.sendMessage(msg);

	}

}
