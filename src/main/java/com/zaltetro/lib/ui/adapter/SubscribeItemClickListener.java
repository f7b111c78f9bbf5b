/*
 * On a tap, shows a dialog offering to accept or reject the friend request. Each button is handled
 * by a listener built from this listener and the tapped entity, and that listener reaches the
 * context through this listener's adapter.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.entity.KFChatEntity;

class SubscribeItemClickListener implements OnClickListener {
		final SubscribeNotificationAdapter adapter;
		private final KFChatEntity entity;

		SubscribeItemClickListener(SubscribeNotificationAdapter adapter, KFChatEntity entity) {
			this.adapter = adapter;
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			
			new AlertDialog.Builder(adapter.context)  
			.setMessage("请选择操作")  
			.setPositiveButton("同意并添加对方为好友", new AcceptSubscriptionListener(this, entity))
			.setNegativeButton("拒绝", new RejectSubscriptionListener(this, entity))  
			.create().show();
			
		}
	}
