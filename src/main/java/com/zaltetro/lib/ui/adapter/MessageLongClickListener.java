/*
 * Logs the text of a long-pressed chat message.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFLog;

/** 
* 长按消息列表操作 
*  
*/  
class MessageLongClickListener implements View.OnLongClickListener {  
	
   final ChatMessageAdapter adapter;
   private final KFChatEntity entity;  
   MessageLongClickListener(ChatMessageAdapter adapter, KFChatEntity entity) {  
       this.adapter = adapter;
       this.entity = entity;
       
   }  

   @Override
	public boolean onLongClick(View arg0) {
   	KFLog.d("item long clicked"+entity.getText());
   	
       return false;
	}

}
