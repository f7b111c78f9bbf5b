/*
 * Context-menu callback for FAQ rows that adds no items to the menu. It only writes a debug log
 * line with an empty tag.
 */
package com.zaltetro.lib.ui.adapter;

import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;

class FaqContextMenuListener implements OnCreateContextMenuListener {
		final FaqAdapter adapter;

		FaqContextMenuListener(FaqAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			Log.d("", "setOnCreateContextMenuListener");
		}
	}
