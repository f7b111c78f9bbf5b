/*
 * Logs when the MediaPlayer finishes a clip and holds the PlayerPreparedListener it was built
 * with.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.zaltetro.lib.utils.KFSLog;

class PlayerCompletionListener implements OnCompletionListener {
    
	final PlayerPreparedListener adapter;
	
	PlayerCompletionListener(PlayerPreparedListener adapter) {  
        this.adapter = adapter;
    }

    public void onCompletion(MediaPlayer mp) {  
        KFSLog.d("player completed"); 
    }  
}
