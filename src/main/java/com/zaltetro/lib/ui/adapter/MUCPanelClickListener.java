/*
 * Handles taps on a whole group chat row: hides the keyboard, then hides the activity's expression
 * panel, so the context must be a KFMUCChatActivity.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;

import com.zaltetro.lib.ui.activity.KFMUCChatActivity;

class MUCPanelClickListener implements View.OnClickListener {

	MUCPanelClickListener(MUCChatAdapter mucChatAdapter) {
		adapter = mucChatAdapter;
	}

	public void onClick(View v) {
		
		adapter.toggleKeyboard(false);
		
		//隐藏表情面板
		((KFMUCChatActivity)adapter.context).expressionPanel.setVisibility(View.GONE);
    }

	final MUCChatAdapter adapter;
}
