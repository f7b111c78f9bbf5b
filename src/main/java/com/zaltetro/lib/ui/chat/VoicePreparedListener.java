package com.zaltetro.lib.ui.chat;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * Starts a voice message of ChatAdapter once the player has prepared it.
 */
class VoicePreparedListener implements OnPreparedListener {

    final ChatAdapter adapter;

    VoicePreparedListener(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
