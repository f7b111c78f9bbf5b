/*
 * Runs on the looper it is created on, but only logs messages whose what is 1 and ignores all
 * others.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class SimpleMessageHandler extends Handler {
	final ChatViewActivity activity;

	SimpleMessageHandler(ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void handleMessage(final Message message) {
		if (message.what == 1) {
			Log.d(ChatViewActivity.TAG, "msg.what == 1");
		}
	}
}
