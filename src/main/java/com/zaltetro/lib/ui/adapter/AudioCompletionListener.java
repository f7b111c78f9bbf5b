/*
 * Completion callback that AudioPreparedListener attaches once playback starts; it keeps a
 * reference to that listener.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener{

	AudioCompletionListener(AudioPreparedListener audioPreparedListener) {
		preparedListener = audioPreparedListener;
	}

	final AudioPreparedListener preparedListener;

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

}
