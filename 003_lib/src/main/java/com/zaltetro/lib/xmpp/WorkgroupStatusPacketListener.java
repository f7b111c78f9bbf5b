/*
 * Reads workgroup, validation and FAQ extensions from each incoming message and turns each one
 * present into a broadcast within this package. There are two exceptions: a failed validation logs
 * the user out, and a join-chat response is only logged. Each extension is looked up on its own,
 * so one message carrying several of them triggers several actions, in the order written below.
 * DefaultPacketExtension.getValue reads a child element by name and returns null when that element
 * is absent.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class WorkgroupStatusPacketListener implements PacketListener {

	private Context context;

	public WorkgroupStatusPacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {

		Message msg = (Message) packet;

		KFLog.d(msg.toString());// 将得到的消息记录到LOG里

		DefaultPacketExtension queuestatusPacketExt = null;
		DefaultPacketExtension requestrateExt = null;
		DefaultPacketExtension noAgentAvailablePacketExt = null;
		DefaultPacketExtension validateExt = null;
		DefaultPacketExtension onlinestatusExt = null;
		DefaultPacketExtension sectionExt = null;
		DefaultPacketExtension sectionItemExt = null;
		DefaultPacketExtension joinChatExt = null;
		DefaultPacketExtension closeSessionExt = null;

		// Queue status uses the standard workgroup namespace written out in full, while the other
		// workgroup extensions use the namespace constant from KFTools.
		queuestatusPacketExt = (DefaultPacketExtension) msg.getExtension(
				"queue-status", "http://jabber.org/protocol/workgroup");

		if (queuestatusPacketExt != null) {
			KFLog.d("queue-status");
			KFLog.d("position:"
					+ queuestatusPacketExt.getValue("position"));
			KFLog.d("time:" + queuestatusPacketExt.getValue("time"));

			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
			// Position and time are forwarded as the strings received, without being parsed into
			// numbers.
			intent.putExtra("position",
					queuestatusPacketExt.getValue("position"));
			intent.putExtra("time",
					queuestatusPacketExt.getValue("time"));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

		requestrateExt = (DefaultPacketExtension) msg.getExtension(
				"request-rate", KFTools.ZALTETRO_WORKGROUP_NAMESPACE);
		if (requestrateExt != null) {
			KFLog.d("request-rate" + requestrateExt.getValue("agent"));

			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
			intent.putExtra("agent", requestrateExt.getValue("agent"));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

		noAgentAvailablePacketExt = (DefaultPacketExtension) msg.getExtension(
				"no-agent-available", KFTools.ZALTETRO_WORKGROUP_NAMESPACE);
		if (noAgentAvailablePacketExt != null) {
			KFLog.d("noAgentAvailablePacketExt");

			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}

		// Validation is looked up under its own namespace constant, not the workgroup one.
		validateExt = (DefaultPacketExtension) msg.getExtension("validate",
				KFTools.ZALTETRO_VALIATE_NAMESPACE);
		if (validateExt != null) {
			// Only a result of "false", in any letter case, triggers logout; any other value is
			// logged as valid.
			if (validateExt.getValue("result").equalsIgnoreCase("false")) {
				KFLog.d("appkey invalid");

				// 注销
				KFInterfaces.Logout(context);
			} else {
				KFLog.d("appkey is valid");
			}
		}

		onlinestatusExt = (DefaultPacketExtension) msg.getExtension(
				"online-status", KFTools.ZALTETRO_WORKGROUP_NAMESPACE);
		if (onlinestatusExt != null) {
			KFLog.d("from: " + msg.getFrom() + "online-status："
					+ onlinestatusExt.getValue("result"));

			Intent intent = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS");
			// The sender is reduced to its node part, so "agent@host/res" becomes "agent".
			intent.putExtra("from",
					StringUtils.parseName(msg.getFrom()));
			intent.putExtra("onlinestatus",
					onlinestatusExt.getValue("result"));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		
		// FAQ
		sectionExt = (DefaultPacketExtension) msg.getExtension(
				"faq", KFTools.ZALTETRO_FAQ_NAMESPACE);
		// FAQ sections and their items arrive as separate extensions under the same FAQ namespace,
		// and each broadcast carries its own id.
		if (sectionExt != null) {
			KFLog.d("section id:" + sectionExt.getValue("id") + " content:"
					+ sectionExt.getValue("content"));
			
			// 对于FAQ的<section>，需要广播id和content信息
			Intent intent = new Intent(
					"com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
			intent.putExtra("id",
					sectionExt.getValue("id"));
			intent.putExtra("content",
					sectionExt.getValue("content"));
			intent.setPackage(context.getPackageName());
			
			context.sendBroadcast(intent);
		}
		
		sectionItemExt = (DefaultPacketExtension) msg.getExtension(
				"faq-items", KFTools.ZALTETRO_FAQ_NAMESPACE);
		// Each "faq-items" extension yields one broadcast holding one id, question and answer.
		if (sectionItemExt != null) {
			KFLog.d("sectionItem id:" + sectionItemExt.getValue("id")
					+ " question:" + sectionItemExt.getValue("question")
					+ "answer:" + sectionItemExt.getValue("answer"));
			
			// 对于FAQ的条目，需要广播id、question和answer信息
			Intent intent = new Intent(
					"com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");
			intent.putExtra("id",
					sectionItemExt.getValue("id"));
			intent.putExtra("question",
					sectionItemExt.getValue("question"));
			intent.putExtra("answer",
					sectionItemExt.getValue("answer"));
			intent.setPackage(context.getPackageName());
			
			context.sendBroadcast(intent);
		}
		
		joinChatExt = (DefaultPacketExtension) msg.getExtension(
				"join-chat-session-response", KFTools.ZALTETRO_WORKGROUP_NAMESPACE);
		// A join-chat-session response is only logged, and no broadcast follows.
		if (joinChatExt != null) {
			KFLog.d("join-chat:" + joinChatExt.getValue("agent"));
	
		}
		
		closeSessionExt = (DefaultPacketExtension) msg.getExtension(
				"close-session", KFTools.ZALTETRO_WORKGROUP_NAMESPACE);
		if (closeSessionExt != null) {
			KFLog.d("close-session:" + closeSessionExt.getValue("agent"));
	
			Intent intent = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
			// The agent value is forwarded exactly as received in the close-session extension.
			intent.putExtra("agent", closeSessionExt.getValue("agent"));
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}

}
