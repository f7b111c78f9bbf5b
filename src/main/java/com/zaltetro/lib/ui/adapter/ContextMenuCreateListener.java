/*
 * Serves as each subscription row's context-menu callback; it only logs and adds no menu items.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import com.zaltetro.lib.utils.KFLog;

/** 
* 创建订阅消息的上下文菜单
*  
*/  
class ContextMenuCreateListener implements View.OnCreateContextMenuListener {    
	
	final SubscribeNotificationAdapter adapter;

	ContextMenuCreateListener(SubscribeNotificationAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {  
		
		KFLog.d("setOnCreateContextMenuListener");
		
    } 

}
