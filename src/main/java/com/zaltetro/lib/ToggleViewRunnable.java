/*
 * Swaps the loading hint for the recording hint unless tooShort is set, so a pending run cannot
 * override the too-short state.
 */
package com.zaltetro.lib;

import android.view.View;

class ToggleViewRunnable
    implements Runnable
{
	final ChatViewActivity activity;

    ToggleViewRunnable(ChatViewActivity appkefuchatviewactivity)
    {
        activity = appkefuchatviewactivity;
    }

    public void run()
    {
        if(!activity.tooShort)
        {
            activity.loadingHint.setVisibility(View.GONE);
            activity.recordingHint.setVisibility(View.VISIBLE);
        }
    }
}
