/*
 * Handles group-chat messages. The sender address is split into the room's bare JID and the
 * speaker's nick, and the body is classified the same way as in one-to-one chat. The room is added
 * to recent conversations as "groupchat", and the message is stored with the nick. The message is
 * then broadcast on the same action the one-to-one listeners use, and the raw body goes to the
 * notification service.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFGroupMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class MUCChatPacketListener implements PacketListener {
	private Context context;
	private KFSettingsManager settingsManager;
	
	public MUCChatPacketListener(Context context) {
		this.context = context;
		this.settingsManager = KFSettingsManager.getSettingsManager(context);
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		String from = message.getFrom();
		
		Intent intent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		
		String mucJID = StringUtils.parseBareAddress(from);
		String nick = StringUtils.parseResource(from);
		String body = message.getBody();
		
		KFSLog.d("mucJID:" + mucJID + " nick:" + nick + " body:" + body);
		
		String summaryBody = ""; // 最近消息提醒的内容
		String mBody = ""; //消息内容
		
		// Same order of checks as in one-to-one chat: image tag, http URL ending in .amr, location
		// prefix, otherwise text.
		if (message.getBody().startsWith("<img")) {
			summaryBody = "图片";
			
			mBody = message.getBody();
		}
		else if(message.getBody().startsWith("http") && message.getBody().endsWith(".amr")){
			summaryBody = "语音";

			String[] temp = message.getBody().split("/");
			String recordName = temp[temp.length-1];
			
			mBody = KFFileUtils.getVoiceWritePath(recordName);
		}
		else if(message.getBody().startsWith("zaltetro_location:")) {
			summaryBody = "位置";
			mBody = message.getBody();
		}
		else{
			summaryBody = message.getBody();

			// Text is converted for storage and display, while the summary shown in recent
			// conversations keeps the raw body.
			mBody = KFExpressionUtil.CNtoFace(message.getBody());
		}
		
		String time = "";
		
        // 更新最近联系人
        KFConversationHelper.getConversationHelper(context).addOrUpdate(mucJID, summaryBody, "groupchat");

		// 把消息存入数据库
		KFGroupMessageHelper.getGroupMessageHelper(context).addMessage(mucJID, nick, mBody, 0);
		
		// No "type" extra is set here, whereas the one-to-one listeners put "chat". The "from"
		// extra is the occupant JID with the nick.
		intent.putExtra("body", mBody);
		intent.putExtra("from", message.getFrom());
		context.sendBroadcast(intent);
		// The wakelock helper runs after the broadcast, and the service is then started with the
		// raw body and "groupchat".
		KFMainService.maybeAquireWakelock();

        // 启动Service处理消息通知
        KFTools.startSvcXMPPMsg(context, message.getBody(), from, "groupchat");
	}

}
