/*
 * Routes workgroup, validation, FAQ, menu, ack and user-tag messages by probing for known
 * extensions in a fixed order. The first extension found is acted on and the method returns, so
 * any later extension in the same message is ignored. Most branches only copy extension values
 * into a broadcast Intent. Validation may log out, acks update the message table, and user tags
 * are written to the XmppTag instance. A message carrying none of these extensions has no effect.
 * Queue-status is the only typed extension; every other one is read as a DefaultPacketExtension.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;

public class WorkgroupStatusPacketListener implements PacketListener {

	/**
	 * Context used to send every broadcast, to log out and to reach XmppTag.
	 */
	private Context m_context = null;

	public WorkgroupStatusPacketListener(Context ctx) {
		m_context = ctx;
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast is unchecked, so only Message packets may be delivered here.
		Message message = (Message) packet;
		// Reused by every probe below; each branch reads only the result of its own lookup.
		DefaultPacketExtension itemPacket = null;

		// smackx parses queue-status as a QueueUpdate, the type its Workgroup listener casts it to
		QueueUpdate queueStatus = (QueueUpdate) message
				.getExtension("queue-status",
						KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		// Queue position wins over every other extension. Both numbers are sent as strings, e.g.
		// position 3 becomes extra "3".
		if (queueStatus != null) {
			Intent qIntent = null;
			KFLog.d("queue-status");
			qIntent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
			KFLog.d("position:" + queueStatus.getPosition());
			KFLog.d("time:" + queueStatus.getRemaingTime());
			qIntent.putExtra("position", String.valueOf(queueStatus.getPosition()));
			qIntent.putExtra("time", String.valueOf(queueStatus.getRemaingTime()));

			m_context.sendBroadcast(qIntent);
			return;
		}

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"request-rate", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		// Passes the agent value on, for the receiver to ask for a rating of that agent.
		if (itemPacket != null) {

			KFLog.d("request-rate" + itemPacket.getValue("agent"));
			Intent i = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
			i.putExtra("agent", itemPacket.getValue("agent"));

			m_context.sendBroadcast(i);
			return;
		}

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"no-agent-available",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if (itemPacket != null) {

			KFLog.d("noAgentAvailablePacketExt");
			Intent i = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");

			m_context.sendBroadcast(i);
			return;
		}
		
		//验证 appkey 是否有效
        itemPacket = (DefaultPacketExtension) message.getExtension("validate", KFConstants.ZALTETRO_VALIATE_NAMESPACE);
        // This probe uses its own validation namespace. Only a result of "false", in any case,
        // logs the user out; any other result is just logged. Both paths return.
        if(itemPacket != null){
        	if((itemPacket.getValue("result")).equalsIgnoreCase("false")){
            	
            	KFLog.d("appkey invalid");
            	
        		KFAPIs.Logout(m_context);
				return;
        	}else{
        		KFLog.d("appkey is valid");
        		return;
        	}
        }

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"online-status",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		// Only the user part of the sender goes into the "from" extra, while the log shows the
		// full address.
		if (itemPacket != null) {

			KFLog.d("from: " + message.getFrom() + "online-status："
					+ itemPacket.getValue("result"));
			Intent i = new Intent(
					"com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS");
			i.putExtra("from", StringUtils.parseName(message.getFrom()));
			i.putExtra("onlinestatus", itemPacket.getValue("result"));

			m_context.sendBroadcast(i);
			return;
		}

		// faq section
		itemPacket = (DefaultPacketExtension) message.getExtension("faq", KFConstants.ZALTETRO_FAQ_NAMESPACE);
		// The FAQ namespace has two shapes: a section (id, content) and section items (id,
		// question, answer), each sent under its own action.
		if (itemPacket != null) {
			KFLog.d("section id:" + itemPacket.getValue("id") + " content:"
					+ itemPacket.getValue("content"));

			Intent faqIntent = new Intent(
					"com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
			faqIntent.putExtra("id", itemPacket.getValue("id"));
			faqIntent.putExtra("content", itemPacket.getValue("content"));

			m_context.sendBroadcast(faqIntent);
			return;
		}

		// faq section item
		itemPacket = (DefaultPacketExtension) message.getExtension(
				"faq-items", KFConstants.ZALTETRO_FAQ_NAMESPACE);
		// Each item message carries one question and answer for the section id, passed through
		// unchanged.
		if (itemPacket != null) {

			KFLog.d("sectionItem id:" + itemPacket.getValue("id") + " question:"
					+ itemPacket.getValue("question") + "answer:"
					+ itemPacket.getValue("answer"));

			Intent faqIntent = new Intent(
					"com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");
			faqIntent.putExtra("id", itemPacket.getValue("id"));
			faqIntent.putExtra("question", itemPacket.getValue("question"));
			faqIntent.putExtra("answer", itemPacket.getValue("answer"));

			m_context.sendBroadcast(faqIntent);
			return;
		}

		// 收到客服接收了会话，回复给用户的一条消息
		itemPacket = (DefaultPacketExtension) message.getExtension(
				"join-chat-session-response",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);

		// Carries both the agent and the session id, unlike the close, quit and offline notices
		// below, which pass only the agent.
		if (itemPacket != null) {
			KFLog.d("join-chat:" + itemPacket.getValue("agent"));

			Intent i = new Intent(
					"com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
			i.putExtra("agent", itemPacket.getValue("agent"));
			i.putExtra("sessionid", itemPacket.getValue("sessionid"));

			m_context.sendBroadcast(i);
			return;
		}

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"close-session",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);

		// close-session, agent-quit and agent-offline have the same shape and differ only in the
		// action broadcast.
		if (itemPacket != null) {
			KFLog.d("close-session:" + itemPacket.getValue("agent"));

			Intent i = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
			i.putExtra("agent", itemPacket.getValue("agent"));

			m_context.sendBroadcast(i);
			return;
		}

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"agent-quit", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if (itemPacket != null) {
			KFLog.d("agent-quit:" + itemPacket.getValue("agent"));

			Intent i = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
			i.putExtra("agent", itemPacket.getValue("agent"));

			m_context.sendBroadcast(i);
			return;
		}

		itemPacket = (DefaultPacketExtension) message.getExtension(
				"agent-offline",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if (itemPacket != null) {
			KFLog.d("agent-offline:" + itemPacket.getValue("agent"));

			Intent i = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
			i.putExtra("agent", itemPacket.getValue("agent"));

			m_context.sendBroadcast(i);
			return;
		}

		// menu
		itemPacket = (DefaultPacketExtension) message.getExtension("menu",
				KFConstants.ZALTETRO_MENU_NAMESPACE);
		// Label, url and none are forwarded unchanged from the menu namespace for the receiver to
		// build the menu.
		if (itemPacket != null) {

			Intent i = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
			i.putExtra("label", itemPacket.getValue("label"));
			i.putExtra("url", itemPacket.getValue("url"));
			i.putExtra("none", itemPacket.getValue("none"));

			m_context.sendBroadcast(i);
			return;
		}

		// accept-chat-session
		itemPacket = (DefaultPacketExtension) message.getExtension(
				"accept-chat-session",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);

		// Passes the accepting agent's name, nickname and avatar.
		if (itemPacket != null) {
			KFLog.d("accept-chat:" + itemPacket.getValue("agent"));

			Intent i = new Intent(
					"com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
			i.putExtra("agent", itemPacket.getValue("agent"));
			i.putExtra("agentnickname", itemPacket.getValue("agentnickname"));
			i.putExtra("agentavatar", itemPacket.getValue("agentavatar"));

			m_context.sendBroadcast(i);
			return;
		}

		// transfer-accept-chat2
		itemPacket = (DefaultPacketExtension) message.getExtension(
				"transfer-accept-chat2",
				KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);

		// The avatar is read from "agentavatarurl" but sent under "agentavatar", the same extra
		// key the accept-chat branch uses.
		if (itemPacket != null) {

			Intent i = new Intent(
					"com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO");
			i.putExtra("agentname", itemPacket.getValue("agentname"));
			i.putExtra("agentnickname", itemPacket.getValue("agentnickname"));
			i.putExtra("agentavatar", itemPacket.getValue("agentavatarurl"));
			i.putExtra("workgroupname", itemPacket.getValue("workgroupname"));

			m_context.sendBroadcast(i);
			return;
		}

		// message-ack
        itemPacket = (DefaultPacketExtension) message.getExtension("message-ack", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
        // The send status is set to 2 for the acked packet ID before the broadcast, so receivers
        // reading the table already see it as sent.
        if(itemPacket != null){
        	//更新消息的发送状态
			KFMessageHelper.updateMessageSendstatus(itemPacket.getValue("msgpacketid"), 2);
        	
        	KFLog.d("message-ack agent:" + itemPacket.getValue("agent"));
        	KFLog.d("message-ack msgpacketid:" + itemPacket.getValue("msgpacketid"));
        	
        	Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
        	intent.putExtra("agent", itemPacket.getValue("agent"));
        	intent.putExtra("msgpacketid", itemPacket.getValue("msgpacketid"));
			
        	m_context.sendBroadcast(intent);
			return;
        	
        }
        
        //query-user-tag
        itemPacket = (DefaultPacketExtension) message.getExtension("query-user-tag", KFConstants.ZALTETRO_TAG_NAMESPACE);
        // Copies each tag field into the XmppTag instance and sends no broadcast; this is the last
        // probe, so anything unmatched falls through untouched.
        if(null != itemPacket){
            KFLog.d("query-user-tag");
            XmppTag.getInstance(m_context).setTagNickname(itemPacket.getValue("nickname"));
    		XmppTag.getInstance(m_context).setTagSex(itemPacket.getValue("sex"));
    		XmppTag.getInstance(m_context).setTagLanguage(itemPacket.getValue("language"));
    		XmppTag.getInstance(m_context).setTagCity(itemPacket.getValue("city"));
    		XmppTag.getInstance(m_context).setTagProvince(itemPacket.getValue("province"));
    		XmppTag.getInstance(m_context).setTagCountry(itemPacket.getValue("country"));
    		XmppTag.getInstance(m_context).setTagOther(itemPacket.getValue("other"));

    		return;
        }
	}
	
}
