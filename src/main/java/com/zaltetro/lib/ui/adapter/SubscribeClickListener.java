/*
 * Opens a two-button dialog for a tapped subscription row, with accept going to
 * SubscribeAcceptListener and reject to SubscribeRejectListener. Both receive the same entity and
 * this listener, through which they reach the adapter's context.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.view.View;

import com.zaltetro.lib.ui.entity.KFChatEntity;

/** 
 * 点击订阅消息信息
 *  
 */  
class SubscribeClickListener implements View.OnClickListener {  
	
    final SubscribeNotificationAdapter adapter;
    private final KFChatEntity entity;  
    SubscribeClickListener(SubscribeNotificationAdapter adapter, KFChatEntity entity) {  
        this.adapter = adapter;
        this.entity = entity;
        
    }  

    @Override
	public void onClick(View arg0) {
    	AlertDialog alertDialog = new AlertDialog.Builder(this.adapter.context)    
        .setMessage("请选择操作")
        .setPositiveButton("同意并添加对方为好友", new SubscribeAcceptListener(this, entity))
        .setNegativeButton("拒绝", new SubscribeRejectListener(this, entity))  
        .create();   

		alertDialog.show(); 
		
	}

}
