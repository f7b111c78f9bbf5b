package com.zaltetro.lib;

class AmplitudeUpdater implements Runnable {
	final ChatViewActivity activity;

	AmplitudeUpdater(final ChatViewActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		final double amplitude = this.activity.soundMeter.getAmplitude();
		this.activity.updateDisplay(amplitude);
		this.activity.handler.postDelayed(this.activity.pollTask, 300L);
	}
}
