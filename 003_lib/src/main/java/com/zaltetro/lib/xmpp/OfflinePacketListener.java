/*
 * Handles messages delivered while offline. It sorts them like live chat (image, voice, location,
 * plain text), but it has no rating-request case and extracts no voice duration. Each message is
 * written to chat history and the notification store through the application context, then
 * broadcast within this package and passed raw to KFTools.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.db.ChatHistoryStore;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 离线消息监听器
 */
public class OfflinePacketListener implements PacketListener {

	private Context context;

	public OfflinePacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		Message msg = (Message) packet;
		String from = msg.getFrom();// 获取消息的来源
		KFLog.d("from:" + from + " body:" + msg.getBody());

		Intent intent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");

		String msgType = "chat";

		String msgBody = "";
		// 保存到聊天记录中的文本，图片、语音和位置消息为空
		String tmpMsgBody = "";
		// Image bodies are kept as they are. Like voice and location, they leave tmpMsgBody empty,
		// so history stores no text for them.
		if (msg.getBody().startsWith("<img"))// 图片消息特殊处理
		{
			// 将图片链接直接插入消息
			msgBody = msg.getBody();
		} else {
			// 语音消息特殊处理
			if (msg.getBody().startsWith("http")
					&& msg.getBody().endsWith(".amr")) {
				// 替换为本地路径
				String[] fileurl = msg.getBody().split("/");
				String filename = fileurl[fileurl.length - 1];
				// A voice body is stored through addMessage like text, with the local write path
				// for its last segment as the body: "a/b/x_12.amr" maps to the path for
				// "x_12.amr".
				msgBody = KFFileUtils.getVoiceWritePath(filename);
			} else if (msg.getBody().startsWith("zaltetro_location:")) {
				msgBody = msg.getBody();
			} else {
				// 将消息体中的表情字符转换为表情Unicode
				tmpMsgBody = msg.getBody();
				msgBody = KFExpressionUtil.CNtoFace(context,
						msg.getBody());
			}

		}

		// 加入离线聊天记录
		ChatHistoryStore.getInstance(context.getApplicationContext()).addHistory(StringUtils.parseName(from),
				tmpMsgBody, msgType);

		// 加入通知栏消息
		KFMessageHelper.getMessageHelper(context.getApplicationContext()).addMessage(StringUtils.parseName(from), msgBody,
				0);

		// 广播消息
		intent.putExtra("type", msgType);
		intent.putExtra("body", msgBody);
		// Only type, body and from are broadcast, so receivers get neither the raw body nor a
		// voice length for offline messages.
		intent.putExtra("from", msg.getFrom());

		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
		KFMainService.maybeAquireWakelock();

		KFTools.startSvcXMPPMsg(context, msg.getBody(), from, msgType);

	}

}
