/*
 * Handles the chat screen's XMPP broadcasts by writing straight into the owning KFQChatActivity's
 * fields and views. A room-joined event stores mucJid and hides the queue view. A received message
 * is either appended to the messages list, with the adapter refreshed and the list scrolled to the
 * end, or passed to KFTools.notifyXMPPMsg. A queue-status event rewrites the position and
 * wait-time labels.
 */
package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 接收消息、群聊加入成功后的回复、排队状态回复
 */
class ChatMessageReceiver extends BroadcastReceiver {

	final KFQChatActivity ctx;
	ChatMessageReceiver(KFQChatActivity context) {
		ctx = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if(action.equals("com.zaltetro.lib.action.XMPP.MUC_JOINED")){ // 加入讨论组成功
	    	// 当收到MUC加入成功事件时，设置对方JID
	    	ctx.mucJid = intent.getStringExtra("mucJID");
	        ctx.queueView.setVisibility(View.GONE);  // 隐藏排队
	        
	    }else if(action.equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED")){
	        String from=intent.getStringExtra("from");
	        // For a from value shaped like room/nick, parseResource gives the nick after the slash
	        // and parseBareAddress the room before it.
	        String fromnickname = StringUtils.parseResource(from);
	        String fromjid = StringUtils.parseBareAddress(from);
	        
	        String msg=intent.getStringExtra("body");
	        String msgbody=intent.getStringExtra("msgbody");
	        String type = intent.getStringExtra("type");
	        // The voicelength extra becomes the entity's time, or null when absent.
	        String time = intent.getStringExtra("voicelength");
	        
	        
	        // Group messages are always shown as incoming (send 0), whoever sent them.
	        if(type.equals("groupchat")){
	        	// save last mucjid
	        	ctx.mucJid = fromjid;
	        	
	        	KFQChatEntity entity = new KFQChatEntity();
	        	entity.setDate(KFUtils.getDate());
	            entity.setName(fromnickname);
	            entity.setMucjid(fromjid);
	            entity.setSend(0);
	            entity.setText(msg);
	            entity.setTime(time);

	            ctx.messages.add(entity);
	            ctx.adapter.notifyDataSetChanged();
	            ctx.messageListView.setSelection(ctx.messageListView.getCount() - 1);
	            
	            ctx.refreshChat();
	        }else{
	        	// The full from string, resource included, must equal the account username to show
	        	// as outgoing (send 1).
	        	if (from.equals(ctx.account.getUsername()))
		        {//自己发的消息
		            KFQChatEntity entity = new KFQChatEntity();
		            entity.setDate(KFUtils.getDate());
		            entity.setSend(1);
		            entity.setText(msg);
		            entity.setTime(time);
		            
		            ctx.messages.add(entity);
		            ctx.adapter.notifyDataSetChanged();
		            ctx.messageListView.setSelection(ctx.messageListView.getCount() - 1);
		        }else{//他人发的消息
					// These messages are not added to the list, and the notifier receives msgbody
					// rather than body.
					KFTools.notifyXMPPMsg(ctx, msgbody, from , type);
	        	}
	        }

	    }else if(action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) {
	    	// A missing extra is concatenated as the text null.
	    	ctx.positionText.setText("您前面大概还有" + intent.getStringExtra("position") + "个人");
	    	
	    	ctx.waitTimeText.setText("约需要等待"+ intent.getStringExtra("time") + "秒");
	    }
	}
}
