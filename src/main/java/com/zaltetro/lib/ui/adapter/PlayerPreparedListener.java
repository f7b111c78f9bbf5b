/*
 * Starts a MediaPlayer as soon as it reports that it is prepared, then attaches a completion
 * listener.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

class PlayerPreparedListener implements OnPreparedListener {
	final QChatAdapter adapter;

	PlayerPreparedListener(QChatAdapter adapter) {  
		this.adapter = adapter;
    }  
    
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		
		// A new completion listener is created on each prepare and replaces any earlier one.
		mp.setOnCompletionListener(new PlayerCompletionListener(this));
	}
}
