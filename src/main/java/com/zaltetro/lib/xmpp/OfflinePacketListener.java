/*
 * Processes each Message the same way as the chat listener, step for step. It rewrites a
 * voice-note URL body to a local path and a duration, then stores the message in state 2. It then
 * broadcasts MESSAGE_RECEIVED, starts service handling and acks the packet. The ack is sent last,
 * so it only goes out when the steps before it finish without an exception.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * XMPP包监听器消息: 离线消息监听
 */
public class OfflinePacketListener implements PacketListener {
	/**
	 * Context for the database helper, broadcast, service start and ack.
	 */
	private Context mCtx = null;

	public OfflinePacketListener(Context cxt) {

		mCtx = cxt;

	}

	@Override
	public void processPacket(Packet pkt) {

		// The cast is unchecked; only Message packets may be delivered here.
		Message m = (Message) pkt;
		String voicelength = "" + 0;
		// sessionid, from, subject, message, left, right, status (
		// 0-发送中, 1-发送失败, 2-发送成功)
		String sessionid = m.getPacketID();
		String from = StringUtils.parseName(m.getFrom());

		String subject = m.getSubject();

		String voiceurl = "";// 存放文件的http名称
		String body = m.getBody();

		// Null or non-audio bodies skip this block, leaving voiceurl empty and voicelength "0".
		if (body != null && body.trim().startsWith("http")
				&& (body.trim().endsWith(".amr") || body.trim().endsWith(".wav"))) {

			voiceurl = body;
			String[] bodyArray = body.split("/");
			String fileIdentify = "";
			if (bodyArray.length > 0) {
				// url: .../工作组名称/sessionid_from_voicelength.amr
				fileIdentify = bodyArray[bodyArray.length - 1];// fileIdentify:
																// sessionid_from_voicelength.amr
			}

			// The stored and broadcast body becomes the local file path; the remote URL is kept
			// only in voiceurl.
			body = KFFileUtils.getVoiceWritePath(fileIdentify); // 换读地址

			String[] fileIdentifyArray = fileIdentify.split("_");
			if (fileIdentifyArray.length > 0) {
				// E.g. file name "s1_user42_12.amr" splits to last part "12.amr", which trims to
				// "12".
				voicelength = fileIdentifyArray[fileIdentifyArray.length - 1];// voicelength.amr
				voicelength = voicelength.substring(0, voicelength.lastIndexOf("."));
			}

		}

		// The packet ID is stored as the session ID, and the same ID is acked below.
		String msgid = "";
		// 将传递过来的会话ID放入到数据库
		msgid = KFMessageHelper.getMessageHelper(mCtx).addMessage(sessionid, from, subject, body, 0, 0, 2,
				voicelength);

		Intent i = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		i.putExtra("type", "chat");
		i.putExtra("msgid", msgid);
		i.putExtra("sessionid", sessionid);
		i.putExtra("body", body);
		i.putExtra("voiceurl", voiceurl);// 录音下载地址
		i.putExtra("from", from);
		i.putExtra("subject", subject);
		i.putExtra("thread", m.getThread());
		i.putExtra("voicelength", voicelength);

		mCtx.sendBroadcast(i);

		// 在service里获取锁
		KFMainService.maybeAquireWakelock();

		// The service gets the rewritten body, so it sees the local path alongside the download
		// URL.
		KFTools.startSvcXMPPMsg(mCtx, body, voiceurl, from);

		// 向服务器返回message-ack
		KFAPIs.ackMessageReceived(from, m.getSubject(), m.getPacketID(), mCtx);
	}
	

}
