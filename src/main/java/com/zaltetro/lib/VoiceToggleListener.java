/*
 * Switches the input area between hold-to-record and text mode: record mode shows the record
 * button and hides the bottom bar, and text mode reverses this. The popup button's icon changes on
 * each switch and holdToRecord tracks which mode is active; 0 is VISIBLE and 8 is GONE.
 */
package com.zaltetro.lib;

import android.view.View;

class VoiceToggleListener implements View.OnClickListener {
	final ChatViewActivity activity;
	
	VoiceToggleListener(final ChatViewActivity activity) {
		this.activity = activity;
	}

	public void onClick(final View v) {
		if (activity.holdToRecord) {
			activity.recordButton.setVisibility(8);
			activity.bottomBar.setVisibility(0);
			activity.holdToRecord = false;
			activity.popUpButton
					.setImageResource(
							ResourceUtils.getInstance(activity)
									.getDrawableId("zaltetro_chatting_setmode_msg_btn"));
		} else {
			activity.recordButton.setVisibility(0);
			activity.bottomBar.setVisibility(8);
			activity.popUpButton
					.setImageResource(
							ResourceUtils.getInstance(activity)
									.getDrawableId("zaltetro_chatting_setmode_voice_btn"));
			activity.holdToRecord = true;
		}
	}
}
