/*
 * Starts a group chat voice once the MediaPlayer finishes preparing, then attaches a
 * MucVoiceCompletionListener, whose onCompletion is empty.
 */
package com.zaltetro.lib.ui.chat;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * the listener to start a voice to play
 *
 */
class MucVoicePreparedListener implements OnPreparedListener{
	
	final MucChatAdapter adapter;
	
	MucVoicePreparedListener(MucChatAdapter adapter) {
    	this.adapter=adapter;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {	
		

		mp.start();

		// 监听播放是否完成
		mp.setOnCompletionListener(new MucVoiceCompletionListener(this));  
		
	}
	

}
