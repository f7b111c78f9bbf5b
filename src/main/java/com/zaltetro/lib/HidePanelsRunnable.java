/*
 * Hides the too-short hint and the record popup, then clears tooShort so ToggleViewRunnable may
 * swap hints again.
 */
package com.zaltetro.lib;

import android.view.View;

class HidePanelsRunnable
    implements Runnable
{
	final ChatViewActivity activity;

    HidePanelsRunnable(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void run()
    {
        activity.tooShortHint.setVisibility(View.GONE);
        activity.recordPopup.setVisibility(View.GONE);
        activity.tooShort = false;
    }
}
