/*
 * Polls the recorder's amplitude, hands it to the activity's volume icon, then reposts the
 * activity's volumeRunnable after 300 ms, so the poll repeats until that runnable is no longer
 * posted.
 */
package com.zaltetro.lib;

class AmplitudeRunnable
    implements Runnable
{
	final ChatViewActivity activity;

    AmplitudeRunnable(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void run()
    {
        double amplitude = activity.voiceRecorder.getAmplitude();
        activity.updateVolumeIcon(amplitude);
        activity.handler.postDelayed(activity.volumeRunnable, 300L);
    }
}
