/*
 * Handles each incoming one-to-one chat message. It sorts the body into image, voice, location,
 * rating request or plain text and derives the text to display. It records that text in chat
 * history and the notification message store, then broadcasts it within this app's package and
 * passes the raw body on to KFTools. Voice messages also carry a duration parsed from the file
 * name and are stored as a separate voice entry.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.db.ChatHistoryStore;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 客服消息监听器
 */
public class ChatPacketListener implements PacketListener {

	private Context context;

	public ChatPacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast assumes the listener is registered only for Message packets; any other packet
		// type would throw ClassCastException.
		Message msg = (Message) packet;
		String from = msg.getFrom();
		KFLog.d(msg.toString());// 将得到的消息记录到LOG里

		Boolean bMsgIsVoice = false;// 默认是文本消息

		String voiceMessageLength = "0";

		Intent intent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");

		String msgType = "chat";

		String msgBody = "";
		// 保存到聊天记录中的文本，图片、语音和位置消息为空
		String tmpMsgBody = "";

		// Branches are tried in order, so a body starting with "<img" counts as an image even if
		// it also ends with ".amr".
		if (msg.getBody().startsWith("<img"))// 图片消息特殊处理
		{
			// 将图片链接直接插入消息
			msgBody = msg.getBody();
		} else {
			// 语音消息特殊处理
			if (msg.getBody().startsWith("http")
					&& msg.getBody().endsWith(".amr")) {
				bMsgIsVoice = true;

				// 替换为本地路径
				String[] fileurl = msg.getBody().split("/");
				// Only the last path segment is kept: "a/b/x_12.amr" splits into "a", "b",
				// "x_12.amr", which gives the local voice file name "x_12.amr".
				String filename = fileurl[fileurl.length - 1];
				msgBody = KFFileUtils.getVoiceWritePath(filename);

				// 从filename中提取出最后一个"_"之后的语音时长
				String nameWithoutExt = filename.
						substring(0, filename.lastIndexOf("."));
				// The ".amr" check guarantees a dot exists. If the name has no "_", lastIndexOf
				// returns -1 and the whole name without its extension becomes the length.
				voiceMessageLength = 
						nameWithoutExt.substring(nameWithoutExt.lastIndexOf("_") + 1); // e.g. suc_fail_seconds_40 -> 40
			} else if (msg.getBody().startsWith("zaltetro_location:")) {
				msgBody = msg.getBody();
			}
			// 评价请求
			else if (msg.getBody().startsWith("zaltetro_request_comment:")) {
				msgBody = context.getResources().getString(
						KFResUtil.getResofR(context).getString("zaltetro_comment_request"));

				tmpMsgBody = msgBody;
			} else {
				// 将消息体中的表情字符转换为表情Unicode
				tmpMsgBody = msg.getBody();
				msgBody = KFExpressionUtil.CNtoFace(context,
						msg.getBody());
			}

		}

		// 加入离线聊天记录
		ChatHistoryStore.getInstance(context).addHistory(StringUtils.parseName(from),
				tmpMsgBody, msgType);

		// 加入通知栏消息
		if (bMsgIsVoice == false) {
			KFLog.d(StringUtils.parseName(from) + ":" + msgBody);
			KFMessageHelper.getMessageHelper(context).addMessage(StringUtils.parseName(from), msgBody, 0);
		} else {
			KFMessageHelper.getMessageHelper(context).addVoiceMessage(StringUtils.parseName(from), msgBody, voiceMessageLength, 0);
		}

		// 广播消息
		intent.putExtra("type", msgType);
		intent.putExtra("body", msgBody);
		// Receivers get both the converted display text ("body") and the untouched original
		// ("msgbody").
		intent.putExtra("msgbody", msg.getBody());
		intent.putExtra("from", msg.getFrom());
		intent.putExtra("subject", msg.getSubject());
		intent.putExtra("thead", msg.getThread());
		intent.putExtra("voicelength", voiceMessageLength);

		// Setting the package restricts delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
		KFMainService.maybeAquireWakelock();

		KFTools.startSvcXMPPMsg(context, msg.getBody(), from, msgType);
	}

}
