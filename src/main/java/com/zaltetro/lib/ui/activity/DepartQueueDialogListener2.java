/*
 * Performs the same exit as the first queue-leave listener: notify and leave any joined room,
 * depart the workgroup queue, then finish the activity, ignoring which button fired.
 */
package com.zaltetro.lib.ui.activity;

import android.content.DialogInterface;

import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppMuc;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

/**
 * To depart queue
 */
class DepartQueueDialogListener2 implements android.content.DialogInterface.OnClickListener {
    final KFQChatActivity ctx;
	DepartQueueDialogListener2(KFQChatActivity context) {
	    ctx = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(ctx.mucJid!=null){
			// Sending has to come before leaveRoom so the notice still reaches the room.
			KFTools.send(ctx.getString(KFResUtil.getResofR(ctx).getString("zaltetro_visitor_already_gone")), ctx.mucJid,"groupchat", ctx);
			XmppMuc.leaveRoom(); // 离开群
		}
		
		XmppWorkgroup.getInstance(ctx).departQueue(); // 离开排队
		
    	ctx.finish();
	}
	
}
