/*
 * Handles group chat messages from a multi-user room. It splits the sender address into room and
 * nickname, skips messages with no body, and skips messages whose nickname equals the stored
 * username, which is how the room's echo of the user's own messages is dropped. It converts the
 * body for display the same way as one-to-one chat, stores it under the current workgroup name,
 * and broadcasts it with type "groupchat" and the stored row id. The raw body is then passed to
 * KFTools.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.MucHistoryStore;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * MUC消息监听器
 */
public class MUCChatPacketListener implements PacketListener {

	private Context context;

	private KFSettingsManager settingsManager;

	public MUCChatPacketListener(Context context) {
		this.context = context;
		
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}

	@Override
	public void processPacket(Packet packet) {
		Message msg = (Message) packet;
		String from = msg.getFrom();
		Intent intent = new Intent(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");

		// For a full room address such as "room@service/nick", the bare part is "room@service" and
		// the resource is "nick".
		String mucJID = StringUtils.parseBareAddress(from);
		String Nickname = StringUtils.parseResource(from);

		String body = msg.getBody();

		KFLog.d("mucJID:" + mucJID + " nick:" + Nickname + " body:" + body);

		// A message without a body, such as the room subject sent on joining, has nothing to show.
		if (body == null)
			return;

		// 消息是自己发出的，则忽略
		if (this.settingsManager.getUsername().equals(Nickname))
			return;

		String msgBody = "";
		if (msg.getBody().startsWith("<img"))// 图片消息特殊处理
		{
			// 将图片链接直接插入消息
			msgBody = msg.getBody();
		} else {
			// 语音消息特殊处理
			if (msg.getBody().startsWith("http")
					&& msg.getBody().endsWith(".amr")) {
				// Unlike the one-to-one listener, no voice length is extracted here; only the
				// local path is kept.
				String[] fileurl = msg.getBody().split("/");
				String filename = fileurl[fileurl.length - 1];
				msgBody = KFFileUtils.getVoiceWritePath(filename);
			} else if (msg.getBody().startsWith("zaltetro_location:")) {
				msgBody = msg.getBody();
			} else {
				// 将消息体中的表情字符转换为表情Unicode
				msgBody = KFExpressionUtil.CNtoFace(context,
						msg.getBody());
			}

		}

		// History is keyed by the workgroup name from settings rather than by the room address, so
		// messages from any room are stored under the current workgroup.
		String workgroup_accountname = this.settingsManager.currentWorkgroupName();
		
		// * 保存到当前工作组的离线消息
		long id = MucHistoryStore.getInstance(context).addHistory(workgroup_accountname, Nickname, msgBody, 0);

		// 在客户端显示
		intent.putExtra("body", msgBody);
		// The full address, with the nickname resource, is sent as "from", alongside the separate
		// "nick" extra.
		intent.putExtra("from", msg.getFrom());
		// nick信息
		intent.putExtra("nick", Nickname);
		// type为groupchat
		intent.putExtra("type", "groupchat");
		// the stored row, so that the screen can delete it
		intent.putExtra("id", id);

		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
		KFMainService.maybeAquireWakelock();

		KFTools.startSvcXMPPMsg(context, msg.getBody(), from,
				"groupchat");
	}

}
