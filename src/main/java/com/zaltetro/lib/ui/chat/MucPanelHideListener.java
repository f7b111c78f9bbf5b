/*
 * On a group chat row click, calls the adapter's toggleSoftKeyboard with false and then hides
 * panelLayout, so adapter.context must be a KFMUCChatActivity.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;

import com.zaltetro.lib.ui.activity.KFMUCChatActivity;

class MucPanelHideListener implements View.OnClickListener {
	final MucChatAdapter adapter;
	
	MucPanelHideListener(MucChatAdapter adapter) {
    	this.adapter=adapter;
	}	

	@Override
	public void onClick(View v) {
		
		adapter.toggleSoftKeyboard(false);
		((KFMUCChatActivity) adapter.context).panelLayout.setVisibility(View.GONE);
	}
}
