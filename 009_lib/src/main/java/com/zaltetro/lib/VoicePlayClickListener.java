/*
 * Handles a tap on a message bubble: for content that names an .amr file it plays the clip from
 * the local voice directory, and every tap hides the soft keyboard.
 */
package com.zaltetro.lib;

import android.view.View;

class VoicePlayClickListener implements View.OnClickListener {
	private final ChatMessage message;
	final ChatMessageAdapter adapter;

	VoicePlayClickListener(ChatMessageAdapter adapter, final ChatMessage chatMessage) {
		// 语音播放Callback类
		this.adapter = adapter;
		this.message = chatMessage;
	}

	public void onClick(final View v) {
		if (this.message.getContent().contains(".amr")) {
			
			this.adapter.playVoice(StorageUtils.getVoicePath(this.message
					.getContent()));
		}
		this.adapter.toggleSoftInput(false);
	}
}
