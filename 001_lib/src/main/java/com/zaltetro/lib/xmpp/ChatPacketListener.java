/*
 * Handles one-to-one chat messages from the XMPP connection. Each body is classified as an image,
 * a voice clip, a location or plain text. The message is recorded in the recent-conversation store
 * and the message store, both keyed by the sender's local name, and is then broadcast to the chat
 * window. The raw body is then handed to a service for notification. The cast means any packet
 * that is not a Message throws ClassCastException.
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

public class ChatPacketListener implements PacketListener {
	private Context context;

	public ChatPacketListener(Context context) {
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

		// The tests run in order: image tag, then an http URL ending in .amr, then the location
		// prefix. Anything else is text, whose summary is the raw body.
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
			
			// Only the stored and broadcast body is converted; the summary keeps the raw text.
			body = KFExpressionUtil.CNtoFace(message.getBody());
		}

		String time = "";
		String chatType = "chat";

		// 更新最近联系人列表
		KFConversationHelper.getConversationHelper(context.getApplicationContext()).addOrUpdate(StringUtils.parseName(from), summaryBody, chatType);

		// 保存消息
		KFMessageHelper.getMessageHelper(context.getApplicationContext()).addMessage(StringUtils.parseName(from), body, 0);
		
		// The broadcast carries the processed body and the full JID with its resource. The stores
		// instead use parseName, which gives "alice" for "alice@host/phone".
		intent.putExtra("type", "chat");
		intent.putExtra("body", body);
		intent.putExtra("from", message.getFrom());

		// 通过广播发送消息到客服对话窗口
		context.sendBroadcast(intent);

		// The service receives the raw body, not the converted text or the voice path.
		KFMainService.maybeAquireWakelock();

		// 启动Service处理消息通知
		KFTools.startSvcXMPPMsg(context, message.getBody(), from, chatType);
	}
}
