/*
 * Starts playback when the player's asynchronous prepare finishes, then attaches a completion
 * listener to that same player.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;

class AudioPreparedListener implements MediaPlayer.OnPreparedListener {

	AudioPreparedListener(MUCChatAdapter mucChatAdapter) {
		adapter = mucChatAdapter;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		mp.start();
		mp.setOnCompletionListener(new AudioCompletionListener(this));
	}

	final MUCChatAdapter adapter;

}
