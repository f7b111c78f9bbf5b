/*
 * Handles presence packets. Presence from a room is reported as a MUC_JOINED broadcast and
 * handling stops there. All other presences are passed to KFTools with their type. The four
 * subscription types are also broadcast as PRESENCE_SUBSCRIBE with the type name and bare sender
 * address. A subscribe request from a sender not yet in the message store is also recorded as a
 * notification entry in chat history and the store.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.db.ChatHistoryStore;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PresencePacketListener implements PacketListener {

	private Context context;

	public PresencePacketListener(XMPPConnection xmppConnection,
			Context context, KFSettingsManager settingsManager) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		Presence pp = (Presence) packet;
		// The resource is dropped, so "user@host/phone" becomes "user@host".
		String from = StringUtils.parseBareAddress(pp.getFrom());

		// 来自MUC房间的出席消息，广播已加入房间
		if (XmppMuc.isMUCRoom(pp.getFrom())) {
			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.MUC_JOINED");
			intent.putExtra("mucJID",
					StringUtils.parseBareAddress(pp.getFrom()));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			// Returning here means room presences never reach KFTools or the subscription handling
			// below.
			return;
		}
		// Every non-room presence reaches KFTools, including presence types that get no broadcast
		// below.
		KFTools.startSvcXMPPPresence(context, from,
				pp.getType());
		if (pp.getType().equals(Presence.Type.subscribe)) {
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE");
			intent.putExtra("type", "subscribe");
			intent.putExtra("from", from);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);

			// 添加离线消息
			if (KFMessageHelper.getMessageHelper(context).containsMessage(StringUtils.parseName(from)) == false) {
				// The fixed marker is stored as the history name and the sender's node as the
				// text. The containsMessage check means repeated requests from the same sender add
				// no further entries.
				ChatHistoryStore.getInstance(context.getApplicationContext()).addHistory("zaltetro_subscribe_notification_message",
						StringUtils.parseName(from), "subscribe");
				KFMessageHelper.getMessageHelper(context.getApplicationContext())
						.addMessage(
								"zaltetro_subscribe_notification_message",
								StringUtils.parseName(from),
								0);
			}

		} else if (pp.getType().equals(Presence.Type.subscribed)) {
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE");
			intent.putExtra("type", "subscribed");
			intent.putExtra("from", from);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} else if (pp.getType().equals(Presence.Type.unsubscribe)) {
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE");
			intent.putExtra("type", "unsubscribe");
			intent.putExtra("from", from);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} else if (pp.getType().equals(Presence.Type.unsubscribed)) {
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE");
			intent.putExtra("type", "unsubscribed");
			intent.putExtra("from", from);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

	}

}
