/*
 * Reacts to a multi-user chat invitation by showing a toast, logging its details, recording the
 * room as the current one and joining it with the password that came with the invitation.
 */
package com.zaltetro.lib.xmpp;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFLog;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;

class XmppMuc$1$1 implements  InvitationListener {
	final XmppMuc$1 outer;
	
	XmppMuc$1$1(XmppMuc$1 out)
	{
		outer = out;
	}
	
	@Override
	public void invitationReceived(Connection conn, String room, String inviter,
		       String reason, String password, Message message) {
		     
			KFMainService.displayToast(inviter+"邀请你加入群组:" + room + " 附言:" + reason, null, false);
		    KFLog.dd("room:" + room + ",inviter:" + inviter + ",reason:" + reason + ",password:" + (password == null ? null : "***") + "message:" + message.getFrom() + ":" + message.getBody());
		          
		    XmppMuc.settings.setCurrentMUCJID(room);
		    // room arrives as a full room JID, and joinRoom appends the MUC domain again, so
		    // parseName keeps only the part before @; "team@<muc domain>" becomes "team".
		    XmppMuc.joinRoom(StringUtils.parseName(room), password);
		    
	}
}
