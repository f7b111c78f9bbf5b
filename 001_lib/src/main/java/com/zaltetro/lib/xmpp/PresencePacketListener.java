/*
 * Handles presence packets. Each one is reported to a service together with the sender's bare JID
 * and the presence type. Subscription requests also trigger a broadcast to the UI. If no message
 * yet exists under the requester's local name, a notification entry is recorded in the
 * conversation and message stores.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PresencePacketListener implements PacketListener {
	private Context context;
	private KFSettingsManager settingsManager;
	private XMPPConnection connection;

	public PresencePacketListener(XMPPConnection connection, Context context, KFSettingsManager settingsManager) {
		this.connection = connection;
		this.context = context;
		this.settingsManager = settingsManager;
	}

	@Override
	public void processPacket(Packet packet) {
		// A packet that is not a Presence makes this cast throw ClassCastException.
		Presence presence = (Presence) packet;

		String from = presence.getFrom();

		// 去掉"from"中的resource
		String fromBare = StringUtils.parseBareAddress(from);
		KFSLog.d(presence.toString());
		// Every presence type is forwarded here before the subscribe check, so subscribe requests
		// reach the service as well as the broadcast below.
		KFTools.startSvcXMPPPresence(context, fromBare, presence.getType());

		// 处理presence.type中的subscribe
		if (presence.getType().equals(Presence.Type.subscribe)) {
			// The type goes into a nested Bundle as a Serializable, so receivers must read the
			// "type" extra as a Bundle, not an enum.
			Bundle bundle = new Bundle();
			bundle.putSerializable("type", presence.getType());
			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE");
			intent.putExtra("type", bundle);
			intent.putExtra("from", fromBare);

			context.sendBroadcast(intent);
			
			// The check uses the requester's local name, e.g. "bob" for "bob@host". The entry is
			// saved under a fixed conversation key, with the requester's name as both summary and
			// message body.
			if(!KFMessageHelper.getMessageHelper(context.getApplicationContext())
					.containsMessage(StringUtils.parseName(fromBare))){
				// 更新最近联系人
				KFConversationHelper.getConversationHelper(context.getApplicationContext())
					.addOrUpdate("zaltetro_subscribe_notification_message", StringUtils.parseName(fromBare), "subscribe");
				
				// 把消息存入数据库
				KFMessageHelper.getMessageHelper(context.getApplicationContext())
					.addMessage("zaltetro_subscribe_notification_message", StringUtils.parseName(fromBare), 0);
			}
			
			return;
		}
	}
}
