/*
 * Long-click listener for group chat message content; returns false, so nothing is consumed.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;

class MucLongClickListener implements View.OnLongClickListener {
	final MucChatAdapter adapter;
	
	MucLongClickListener(MucChatAdapter adapter) {
    	this.adapter=adapter;
	}

	@Override
	public boolean onLongClick(View v) {
			
		return false;
	}

}
