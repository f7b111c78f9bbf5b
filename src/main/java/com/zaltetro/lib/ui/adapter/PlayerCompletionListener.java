/*
 * Completion callback that PlayerPreparedListener attaches to a MediaPlayer once playback starts.
 * It keeps a reference to that prepared listener.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

class PlayerCompletionListener implements OnCompletionListener {
	final PlayerPreparedListener preparedListener;

	PlayerCompletionListener(PlayerPreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}
}
