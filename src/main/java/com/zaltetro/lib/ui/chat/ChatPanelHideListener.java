/*
 * Click listener for a whole chat row; it calls the adapter's toggleInputMethod with false.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;

class ChatPanelHideListener implements View.OnClickListener {
	final ChatAdapter adapter;
	
	ChatPanelHideListener(ChatAdapter adapter) {
    	this.adapter=adapter;
	}
	
	@Override
	public void onClick(View v) {
		
		adapter.toggleInputMethod(false);
	}

}
