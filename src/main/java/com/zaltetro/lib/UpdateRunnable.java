/*
 * Calls the activity's stopVoiceRecording when run, so a handler can post the stop.
 */
package com.zaltetro.lib;

class UpdateRunnable
    implements Runnable
{
	final ChatViewActivity activity;

    UpdateRunnable(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void run()
    {
        activity.stopVoiceRecording();
    }
}
