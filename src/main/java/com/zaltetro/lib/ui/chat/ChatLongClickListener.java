/*
 * Long-click listener for chat message content; returns false, so the event is not consumed.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;

class ChatLongClickListener implements View.OnLongClickListener {
	final ChatAdapter adapter;
	
	ChatLongClickListener(ChatAdapter adapter) {
    	this.adapter=adapter;
	}

	@Override
	public boolean onLongClick(View v) {
			
		return false;
	}

}
