/*
 * Dispatches workgroup control messages by the extension they carry. It tests a fixed sequence of
 * element-name and namespace pairs, and for the first one found it broadcasts an app-local Intent
 * with that extension's child values, updates stored or shared state, or logs out, and then
 * returns. Because every branch returns, a message carrying several of these extensions is handled
 * only for the earliest one in the sequence, so the order of the checks decides priority. A
 * message matching none of them falls through and nothing happens.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class WorkgroupStatusPacketListener implements PacketListener{
	/**
	 * Supplies the package name and broadcast sender for every branch, and is also passed to
	 * KFAPIs.Logout and XmppTag.getInstance.
	 */
	private Context context;
	
	public WorkgroupStatusPacketListener(Context context)
	{
		this.context = context;
	}
	
	public void processPacket(Packet packet)
	{
    	// Every packet is assumed to be a Message; anything else throws ClassCastException here.
    	Message message = (Message)packet;

    	// getExtension matches on both element name and namespace, so a "queue-status" element in
    	// another namespace yields null and falls through to the later checks.
    	DefaultPacketExtension queueStatusPacketExt = (DefaultPacketExtension)message.getExtension("queue-status",
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// queue-status extension
    	if(queueStatusPacketExt != null)
    	{ 		
    		KFLog.d("queue-status");
    		// getValue returns the text of the named child element as a string; position and time
    		// are passed on unparsed.
    		KFLog.d("position:"+queueStatusPacketExt.getValue("position"));
    		KFLog.d("time:"+queueStatusPacketExt.getValue("time"));
    		
            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("position", queueStatusPacketExt.getValue("position"));
            broadcastIntent.putExtra("time", queueStatusPacketExt.getValue("time"));
            this.context.sendBroadcast(broadcastIntent);	 
            
            // Returning here keeps this message from also being tested against the extensions
            // below.
            return;
    	}
    	//end queue-status extension
    	
    	// request-rate extension
    	DefaultPacketExtension requestRatePacketExt = (DefaultPacketExtension)message.getExtension("request-rate",
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);			
    	// Checked only when no queue-status extension was present; the broadcast forwards just the
    	// agent value.
    	if(requestRatePacketExt != null)
    	{ 		
    		KFLog.d("request-rate" + requestRatePacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", requestRatePacketExt.getValue("agent"));
            this.context.sendBroadcast(broadcastIntent);	       		
                		    		    		
            return;
    	}
    	// end request-rate extension 
    	
    	// no-agent-available extension
    	DefaultPacketExtension noAgentAvailablePacketExt = (DefaultPacketExtension)message.getExtension("no-agent-available",
    																									KFTools.ZALTETRO_WORKGROUP_NAMESPACE);			
    	// The broadcast has no extras; its action alone carries the signal.
    	if(noAgentAvailablePacketExt != null)
    	{ 		
    		KFLog.d("noAgentAvailablePacketExt");

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
            broadcastIntent.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(broadcastIntent);	       		
                		    		    		
            return;
    	}
    	// end no-agent-available extension 		
    	    	
    	
    	// validate extension
    	DefaultPacketExtension validatePacketExt = (DefaultPacketExtension)message.getExtension("validate",
    																								KFTools.ZALTETRO_VALIATE_NAMESPACE);			
    	// This check uses the validate namespace rather than the workgroup namespace.
    	if(validatePacketExt != null)
    	{ 	
    		// Because equalsIgnoreCase is used, "FALSE" or "False" also triggers logout. Any other
    		// result only logs, and both paths return.
    		if(validatePacketExt.getValue("result").equalsIgnoreCase("false"))
    		{
    			KFLog.d("appkey invalid");
    			
    			//处理appkey无效的情况,logout
    			KFAPIs.Logout(context);
    		}
    		else
    		{
    			KFLog.d("appkey is valid");
    		}
                		    		    		
            return;
    	}
    	// end validate extension 		
    	    	
    	// online-status extension
    	DefaultPacketExtension onlineStatusPacketExt = (DefaultPacketExtension)message.getExtension("online-status",
    																									KFTools.ZALTETRO_WORKGROUP_NAMESPACE);			
    	// The log line shows the full sender address, while the broadcast "from" extra carries
    	// only the user part.
    	if(onlineStatusPacketExt != null)
    	{ 		
    		KFLog.d("from: "+message.getFrom() + "online-status：" + onlineStatusPacketExt.getValue("result"));
    		
            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("from", StringUtils.parseName(message.getFrom()));
            broadcastIntent.putExtra("onlinestatus", onlineStatusPacketExt.getValue("result"));
            this.context.sendBroadcast(broadcastIntent);	
            
            return;
    	}
    	// end online-status extension 
    	
    	// faq extension  
    	DefaultPacketExtension faqPacketExt = (DefaultPacketExtension)message.getExtension("faq",
    																									KFTools.ZALTETRO_FAQ_NAMESPACE);			
    	// Matched in the FAQ namespace. Each message yields one broadcast with a single id and
    	// content pair.
    	if(faqPacketExt != null)
    	{ 		
    		KFLog.d("section id:"+faqPacketExt.getValue("id")+" content:"+faqPacketExt.getValue("content"));
    		
            // 发送消息intent广播
        	Intent broadcastIntent = new Intent("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("id", faqPacketExt.getValue("id"));
            broadcastIntent.putExtra("content", faqPacketExt.getValue("content"));
            this.context.sendBroadcast(broadcastIntent);	
            
            return;
    	}
    	// end faq extension 
    	
    	// faq-items extension
    	DefaultPacketExtension faqItemsPacketExt = (DefaultPacketExtension)message.getExtension("faq-items",
    																							KFTools.ZALTETRO_FAQ_NAMESPACE);			
    	// Each message carries one id, question and answer triple and produces one broadcast for
    	// it.
    	if(faqItemsPacketExt != null)
    	{ 		
    		KFLog.d("sectionItem id:"+faqItemsPacketExt.getValue("id")+" question:"+faqItemsPacketExt.getValue("question")+"answer:"+faqItemsPacketExt.getValue("answer"));
    		
            // 发送消息intent广播
        	Intent broadcastIntent = new Intent("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("id", faqItemsPacketExt.getValue("id"));
            broadcastIntent.putExtra("question", faqItemsPacketExt.getValue("question"));
            broadcastIntent.putExtra("answer", faqItemsPacketExt.getValue("answer"));
            this.context.sendBroadcast(broadcastIntent);	
            
            return;
    	}
    	// end faq-items extension 
    	
    	// join-chat extension  
    	DefaultPacketExtension joinChatPacketExt = (DefaultPacketExtension)message.getExtension("join-chat-session-response", 
    																							KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// Here the "sessionid" extra comes from the extension's own child element, not from the
    	// packet id as in the chat listeners.
    	if(joinChatPacketExt != null)
    	{ 		
    		KFLog.d("join-chat:" + joinChatPacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", joinChatPacketExt.getValue("agent"));
            broadcastIntent.putExtra("sessionid", joinChatPacketExt.getValue("sessionid"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end join-chat extension  
    	
    	// close session extension  
    	DefaultPacketExtension closeSessionPacketExt = (DefaultPacketExtension)message.getExtension("close-session",
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// Forwards only the agent value; the receivers decide how the session is closed.
    	if(closeSessionPacketExt != null)
    	{ 		
    		KFLog.d("close-session:" + closeSessionPacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", closeSessionPacketExt.getValue("agent"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end close session extension  
    	
    	// agent-quit extension  
    	DefaultPacketExtension agentQuitPacketExt = (DefaultPacketExtension)message.getExtension("agent-quit", 
    																							KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// Tested after close-session, so a message carrying both only triggers the close-session
    	// broadcast.
    	if(agentQuitPacketExt != null)
    	{ 		
    		KFLog.d("agent-quit:" + agentQuitPacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", agentQuitPacketExt.getValue("agent"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end agent-quit extension  
    	
    	// agent-offline extension  
    	DefaultPacketExtension agentOfflinePacketExt = (DefaultPacketExtension)message.getExtension("agent-offline",
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// Reached only if none of the earlier extensions matched; forwards the agent value.
    	if(agentOfflinePacketExt != null)
    	{ 		
    		KFLog.d("agent-offline:" + agentOfflinePacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", agentOfflinePacketExt.getValue("agent"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end agent-offline extension  
    	

    	
    	// menu extension
    	DefaultPacketExtension menuPacketExt = (DefaultPacketExtension)message.getExtension("menu",
    																						KFTools.ZALTETRO_MENU_NAMESPACE);			
    	// Matched in the menu namespace and not logged. The label, url and "none" child values are
    	// forwarded as they were received.
    	if(menuPacketExt != null)
    	{ 		
            // 发送消息intent广播
        	Intent broadcastIntent = new Intent("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("label", menuPacketExt.getValue("label"));
            broadcastIntent.putExtra("url", menuPacketExt.getValue("url"));
            broadcastIntent.putExtra("none", menuPacketExt.getValue("none"));
            this.context.sendBroadcast(broadcastIntent);	       		
    		    		
            return;
    	}
    	// end menu extension  
    	
    	// accept-chat extension  
    	DefaultPacketExtension acceptChatPacketExt = (DefaultPacketExtension)message.getExtension("accept-chat-session",
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// Passes the agent's id, nickname and avatar together, so a receiver can show the
    	// accepting agent from this one Intent.
    	if(acceptChatPacketExt != null)
    	{ 		
    		KFLog.d("accept-chat:" + acceptChatPacketExt.getValue("agent"));

            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", acceptChatPacketExt.getValue("agent"));
            broadcastIntent.putExtra("agentnickname", acceptChatPacketExt.getValue("agentnickname"));
            broadcastIntent.putExtra("agentavatar", acceptChatPacketExt.getValue("agentavatar"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end accept-chat extension  
    	
    	// message-ack extension  
    	DefaultPacketExtension messageAckPacketExt = (DefaultPacketExtension)message.getExtension("message-ack", 
    																								KFTools.ZALTETRO_WORKGROUP_NAMESPACE);		
    	// The stored send status of the message with this msgpacketid is updated before the
    	// broadcast goes out.
    	if(messageAckPacketExt != null)
    	{ 		 		
    		// 更新该消息状态为送达
    		KFMessageHelper.updateMessageSendstatus(messageAckPacketExt.getValue("msgpacketid"), 2);
    		
    		KFLog.d("message-ack agent:" + messageAckPacketExt.getValue("agent"));
    		KFLog.d("message-ack msgpacketid:" + messageAckPacketExt.getValue("msgpacketid"));
    		
            // 发送消息intent广播
            Intent broadcastIntent = new Intent("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
            broadcastIntent.setPackage(this.context.getPackageName());
            broadcastIntent.putExtra("agent", messageAckPacketExt.getValue("agent"));
            broadcastIntent.putExtra("msgpacketid", messageAckPacketExt.getValue("msgpacketid"));
            this.context.sendBroadcast(broadcastIntent);	       		

            return;
    	}
    	// end message-ack extension  
    	
    	//query-user-tag extension 
    	DefaultPacketExtension queryUserTagPacketExt = (DefaultPacketExtension)message.getExtension("query-user-tag",
    																								KFTools.ZALTETRO_TAG_NAMESPACE);		
    	// The only branch that sends no broadcast. It copies seven child values onto the shared
    	// XmppTag instance, passing a missing child along as null.
    	if(null != queryUserTagPacketExt)
    	{
    		KFLog.d("query-user-tag");

    		XmppTag.getInstance(context).setTagNickname(queryUserTagPacketExt.getValue("nickname"));
    		XmppTag.getInstance(context).setTagSex(queryUserTagPacketExt.getValue("sex"));
    		XmppTag.getInstance(context).setTagLanguage(queryUserTagPacketExt.getValue("language"));
    		XmppTag.getInstance(context).setTagCity(queryUserTagPacketExt.getValue("city"));
    		XmppTag.getInstance(context).setTagProvince(queryUserTagPacketExt.getValue("province"));
    		XmppTag.getInstance(context).setTagCountry(queryUserTagPacketExt.getValue("country"));
    		XmppTag.getInstance(context).setTagOther(queryUserTagPacketExt.getValue("other"));
    		
    		// This return is the last step; a message without any recognised extension simply
    		// reaches the end of the method.
    		return;
    	}
    	
    	// end query-user-tag extension  
	}

}
