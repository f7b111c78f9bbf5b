/*
 * Relays list scroll callbacks to messageListView's own handlers and hides the soft keyboard on
 * every scroll-state change.
 */
package com.zaltetro.lib.ui.activity;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * 列表滚动
 */
class ChatScrollListener implements OnScrollListener{

	final KFQChatActivity ctx;
	ChatScrollListener(KFQChatActivity context) {
		ctx = context;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ctx.messageListView.onScrollStateChanged(view, scrollState);

		// This runs for the idle state too, not only while dragging or flinging.
		KFQChatActivity.setKeyboardShown(ctx, false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		ctx.messageListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
}
