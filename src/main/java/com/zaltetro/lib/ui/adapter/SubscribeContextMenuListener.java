/*
 * Context-menu callback for subscription rows that adds nothing to the menu. It only writes a
 * debug line through KFLog.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;

import com.zaltetro.lib.utils.KFLog;

class SubscribeContextMenuListener implements OnCreateContextMenuListener {
		final SubscribeNotificationAdapter adapter;

		SubscribeContextMenuListener(SubscribeNotificationAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// No items are added, so the long press produces an empty context menu.
			KFLog.dd("setOnCreateContextMenuListener");
		}
	}
