package com.zaltetro.lib;

import android.view.View;

class VoiceToggleListener implements View.OnClickListener {
	final ChatViewActivity activity;
	
	VoiceToggleListener(final ChatViewActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		if (activity.isTextMode) {
			activity.textInputLayout.setVisibility(8);
			activity.voiceInputLayout.setVisibility(0);
			activity.isTextMode = false;
			activity.modeButton
					.setImageResource(
							ResourceUtils.getInstance(activity)
									.getDrawableId("zaltetro_chatting_setmode_msg_btn"));
		} else {
			activity.textInputLayout.setVisibility(0);
			activity.voiceInputLayout.setVisibility(8);
			activity.modeButton
					.setImageResource(
							ResourceUtils.getInstance(activity)
									.getDrawableId("zaltetro_chatting_setmode_voice_btn"));
			activity.isTextMode = true;
		}
	}
}
