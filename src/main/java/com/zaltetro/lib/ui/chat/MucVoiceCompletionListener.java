package com.zaltetro.lib.ui.chat;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

/**
 * the listener for a finished voice; it does nothing
 *
 */
class MucVoiceCompletionListener implements OnCompletionListener{

	final MucVoicePreparedListener preparedListener;

	MucVoiceCompletionListener(MucVoicePreparedListener preparedListener) {
    	this.preparedListener=preparedListener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		
	}


}
