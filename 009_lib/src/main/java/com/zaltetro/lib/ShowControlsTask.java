package com.zaltetro.lib;

class ShowControlsTask implements Runnable {
	final ChatViewActivity activity;

	ShowControlsTask(final ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void run() {
		if (!activity.isShortRecord) {
			activity.recordLoadingView.setVisibility(8);
			activity.recordingView.setVisibility(0);
		}
	}
}
