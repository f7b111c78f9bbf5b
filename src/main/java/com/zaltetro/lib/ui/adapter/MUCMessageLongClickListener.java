/*
 * Long-press handler for chat bubbles; it returns false, leaving the long press unconsumed for
 * other handlers.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;

class MUCMessageLongClickListener implements View.OnLongClickListener {
	
	MUCMessageLongClickListener(MUCChatAdapter mucChatAdapter) {
		adapter = mucChatAdapter;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	final MUCChatAdapter adapter;
}
