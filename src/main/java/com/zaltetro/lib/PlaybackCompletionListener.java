/*
 * Completion callback for a MediaPlayer that keeps its adapter reference but does nothing when
 * playback ends.
 */
package com.zaltetro.lib;

import android.media.MediaPlayer;

class PlaybackCompletionListener
    implements android.media.MediaPlayer.OnCompletionListener
{
	final ChatMessageAdapter adapter;

    PlaybackCompletionListener(ChatMessageAdapter chatmessageadapter)
    {
       adapter = chatmessageadapter;
    }
    public void onCompletion(MediaPlayer mp)
    {
    }
}
