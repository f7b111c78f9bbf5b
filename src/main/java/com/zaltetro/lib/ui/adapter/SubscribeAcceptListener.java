/*
 * Handles the dialog's accept button. It grants the requester's subscription, asks to subscribe
 * back, deletes the stored request and refreshes the list. The adapter's context must be a
 * KFSubscribeNotificationActivity for the final cast.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.DialogInterface;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFSubscribeNotificationActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.xmpp.XmppBuddies;

/** 
 * 同意并添加对方为好友
 *  
 */  
class SubscribeAcceptListener implements DialogInterface.OnClickListener { 
	
    final SubscribeClickListener clickListener;
    private final KFChatEntity entity;  
    SubscribeAcceptListener(SubscribeClickListener clickListener, KFChatEntity entity) {  
        this.clickListener = clickListener;
        this.entity = entity;
        
    }  

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// The entity text identifies the contact in both calls. The deletion runs before
    	// refreshList, so the reloaded list no longer shows this request.
    	XmppBuddies.grantSubscription(entity.getText());
    	XmppBuddies.requestSubscription(entity.getText());
    	//删除messageId
    	KFMessageHelper.getMessageHelper(clickListener.adapter.context).deleteMessageById(entity.getId());
    	
    	//刷新subscribe activity
		((KFSubscribeNotificationActivity) clickListener.adapter.context).refreshList();
	}  
}
