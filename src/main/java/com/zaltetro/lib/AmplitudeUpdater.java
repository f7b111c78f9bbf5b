/*
 * Reads the recorder amplitude, updates the volume icon, then posts the activity's volumeRunnable
 * to run again after 300 ms.
 */
package com.zaltetro.lib;

class AmplitudeUpdater implements Runnable {
	final ChatViewActivity activity;

	AmplitudeUpdater(final ChatViewActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		final double amplitude = this.activity.voiceRecorder.getAmplitude();
		this.activity.updateVolumeIcon(amplitude);
		this.activity.handler.postDelayed(this.activity.volumeRunnable, 300L);
	}
}
