/*
 * Processes offline messages with the same steps as one-to-one chat. The body is classified, the
 * conversation summary is updated, and the message is stored under the sender's local name. The
 * result is broadcast as a "chat" message, and the raw body is passed to the notification service.
 * Messages arriving here cannot be told apart from live ones by the broadcast or by the stored
 * data.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 接收离线消息
 */

public class OfflinePacketListener implements PacketListener {
	private Context context;

	public OfflinePacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		String from = message.getFrom();

		KFSLog.d("from:" + from + " body:" + message.getBody());

		Intent intent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");

		String body = "";
		String summaryBody = "";

		// Branches are checked in order: an image tag, then an http URL ending in .amr, then the
		// location prefix. Any other body is treated as text.
		if (message.getBody().startsWith("<img")) {
			summaryBody = "图片";
			body = message.getBody();
		}
		else if(message.getBody().startsWith("http") && message.getBody().endsWith(".amr")){
			summaryBody = "语音";

			String[] temp = message.getBody().split("/");
			String recordName = temp[temp.length-1];
			
			body = KFFileUtils.getVoiceWritePath(recordName);
		}
		else if(message.getBody().startsWith("zaltetro_location:")) {
			summaryBody = "位置";
			body = message.getBody();
		}
		else{
			summaryBody = message.getBody();
			
			// Only text bodies are converted; the summary keeps the raw text.
			body = KFExpressionUtil.CNtoFace(message.getBody());
		}

		String time = "";
		String chatType = "chat";

		// 更新最近联系人列表
		KFConversationHelper.getConversationHelper(context.getApplicationContext()).addOrUpdate(StringUtils.parseName(from), summaryBody, chatType);

		// 保存消息
		KFMessageHelper.getMessageHelper(context.getApplicationContext()).addMessage(StringUtils.parseName(from), body, 0);
		
		// The stores use parseName(from), such as "alice" for "alice@host/res", while "from" here
		// keeps the full JID.
		intent.putExtra("type", "chat");
		intent.putExtra("body", body);
		intent.putExtra("from", message.getFrom());

		// 通过广播发送消息到客服对话窗口
		context.sendBroadcast(intent);

		// The service gets the unconverted body and the "chat" type.
		KFMainService.maybeAquireWakelock();

		// 启动Service处理消息通知
		KFTools.startSvcXMPPMsg(context, message.getBody(), from, chatType);
	}
}
