package com.zaltetro.lib;

class HideViewsTask implements Runnable {
	final ChatViewActivity activity;

	HideViewsTask(ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}
	
	public void run() {
		activity.recordHintView.setVisibility(8);
		activity.recordPopupView.setVisibility(8);
		activity.isShortRecord = false;
	}
}
