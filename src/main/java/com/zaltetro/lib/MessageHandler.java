/*
 * Handler that reacts only to messages with what == 1, and then only by logging; all other codes
 * are ignored.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MessageHandler extends Handler {
	final ChatViewActivity activity;

	MessageHandler(ChatViewActivity appkefuchatviewactivity) {
		activity = appkefuchatviewactivity;
	}

	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Log.d(ChatViewActivity.TAG, "msg.what == 1");
		}
	}

}
