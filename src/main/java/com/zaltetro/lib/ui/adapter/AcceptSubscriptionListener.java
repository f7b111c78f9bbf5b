/*
 * Handles the accept button of the friend-request dialog: grants the request named by the entity's
 * text, requests a subscription back, then deletes the stored notification and refreshes the list.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.DialogInterface;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFSubscribeNotificationActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.xmpp.XmppBuddies;

class AcceptSubscriptionListener implements android.content.DialogInterface.OnClickListener {
	final SubscribeItemClickListener itemListener;
	private final KFChatEntity entity;
	
	AcceptSubscriptionListener(SubscribeItemClickListener itemListener, KFChatEntity entity) {
		this.itemListener = itemListener;
		this.entity = entity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			/// 添加请求者为好友，并同意请求者的好友请求
			XmppBuddies.grantSubscription(entity.getText());
			XmppBuddies.requestSubscription(entity.getText());
			
			// The adapter's context is used for the message helper, and the next line casts it, so
			// it must be a KFSubscribeNotificationActivity.
			KFMessageHelper.getMessageHelper(itemListener.adapter.context).deleteMessageById(entity.getId());
			((KFSubscribeNotificationActivity)itemListener.adapter.context).refreshList();
	}

}
