/*
 * Unless the recording was flagged as too short, hides the loading hint and shows the recording
 * hint; 8 is GONE and 0 is VISIBLE.
 */
package com.zaltetro.lib;

class ShowControlsTask implements Runnable {
	final ChatViewActivity activity;

	ShowControlsTask(final ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void run() {
		if (!activity.tooShort) {
			activity.loadingHint.setVisibility(8);
			activity.recordingHint.setVisibility(0);
		}
	}
}
