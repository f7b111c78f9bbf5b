/*
 * Touch listener that consumes nothing: returning false lets the view and any later handling
 * process every event as if no listener were set.
 */
package com.zaltetro.lib;

import android.view.MotionEvent;
import android.view.View;

class NoopTouchListener
    implements android.view.View.OnTouchListener
{
	final ChatViewActivity activity;

    NoopTouchListener(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }
}
