/*
 * Handles each incoming XMPP chat packet by classifying its body as an image, voice clip, location
 * or plain text, then records it in two places. A short label goes to the conversation list, and a
 * stored form goes to the message store. It then broadcasts the stored form with the sender's full
 * JID inside the app, takes a wake lock if possible, and passes the raw body on to the service via
 * KFTools.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFMessageHelper;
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

public class ChatPacketListener implements PacketListener {
	private Context context;

	private KFSettingsManager settingsManager;

	public ChatPacketListener(Context context) {
		this.context = context;
		this.settingsManager = KFSettingsManager
				.getSettingsManager(this.context);
	}

	@Override
	public void processPacket(Packet packet) {
		// Assumes the listener is only registered for Message packets; any other packet type would
		// fail this cast.
		Message message = (Message) packet;
		String from = message.getFrom();
		KFSLog.d("from:" + from + " body:" + message.getBody());

		// 构建并启动发送广播
		Intent broadcastIntent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");

		String bodyText = null;
		String bodyTextBefore = null;
        String time = "";
        String type = "chat";

		// Tests run in order, so a body starting with "<img" is an image even if it also ends with
		// ".amr".
		if (message.getBody().startsWith("<img")) // 收到图片消息
		{
			// bodyText is the label for the conversation list; bodyTextBefore is what gets stored
			// and broadcast.
			bodyText = "图片";
			bodyTextBefore = message.getBody();
		}
		else if (message.getBody().startsWith("http")
				&& message.getBody().endsWith(".amr")) // 收到语音消息
		{
			bodyText = "语音";
			String[] bodyTextSplit = message.getBody().split("/");
			// The last URL segment becomes the local file name, e.g. ".../v/123.amr" maps to
			// getVoiceWritePath("123.amr").
			bodyTextBefore = KFFileUtils.getVoiceWritePath(bodyTextSplit[bodyTextSplit.length - 1]);
		}
		else if (message.getBody().startsWith("zaltetro_location:")) // 收到地址位置消息
		{
			bodyText = "位置";
			bodyTextBefore = message.getBody();
		}
		else // 普通文本文字消息
		{
			bodyText = message.getBody();
			bodyTextBefore = KFExpressionUtil.CNtoFace(message.getBody());
		}

		//更新会话列表
		KFConversationHelper.getConversationHelper(context.getApplicationContext())
				.addOrUpdate(StringUtils.parseName(from), bodyText, type);
		//保存聊天记录到数据库
		KFMessageHelper.getMessageHelper(context.getApplicationContext()).addMessage(StringUtils.parseName(from), bodyTextBefore, 0);

		broadcastIntent.putExtra("type", "chat");
		broadcastIntent.putExtra("body", bodyTextBefore);
		// The broadcast carries the full JID, including resource, unlike the database keys above.
		broadcastIntent.putExtra("from", message.getFrom());
		context.sendBroadcast(broadcastIntent);

		// 尝试获取唤醒锁以允许处理消息
		KFMainService.maybeAquireWakelock();

		// The unconverted original body is passed on, not the stored form.
		KFTools.startSvcXMPPMsg(context, message.getBody(), from, type);
	}
}
