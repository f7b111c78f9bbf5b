/*
 * Calls activity.downloadFile with the two given strings on its own thread, then signals the
 * handler with what == 1 and no obj once that call returns.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;

class SendMessageThread extends Thread {
	final ChatViewActivity activity;

	private final String from;

	private final String body;

	private final Handler handler;

	SendMessageThread(ChatViewActivity appkefuchatviewactivity,
			String userName, String resource, Handler handler1) {
		activity = appkefuchatviewactivity;
		from = userName;
		body = resource;
		handler = handler1;
	}

	public void run() {
		Message message = new Message();
		activity.downloadFile(from, body);
		message.what = 1;
		// With a null obj, a handler that requires a path, such as PhotoMessageHandler, ignores
		// this signal.
		message.obj = null;
		handler.sendMessage(message);
	}
}
