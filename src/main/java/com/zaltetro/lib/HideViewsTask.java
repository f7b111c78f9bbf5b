/*
 * Hides the too-short hint and the recording popup and clears tooShort; 8 is View.GONE.
 */
package com.zaltetro.lib;

class HideViewsTask implements Runnable {
	final ChatViewActivity activity;

	HideViewsTask(ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void run() {
		activity.tooShortHint.setVisibility(8);
		activity.recordPopup.setVisibility(8);
		activity.tooShort = false;
	}
}
