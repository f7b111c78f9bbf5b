/*
 * Packs outgoing chat messages, presence changes and other requests into explicit Intents aimed at
 * KFMainService, and holds the server domains, port and custom IQ namespaces used for addressing.
 * Most helpers copy their arguments into named extras and pass the Intent to
 * KFMainService.sendToServiceHandler rather than starting the service; startSvcIntent is the one
 * path through Context.startService. The action string and extra keys set here are all a request
 * carries to identify itself, so renaming either changes what the receiver gets.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.xmpp.XmppMsg;

import org.jivesoftware.smack.packet.Presence;

public class KFTools {

	public final static String LOG_TAG = "zaltetro";

	public static String APP_NAME = "android_kefu_sdk";
	public static String RESOURCE = "android_kefu_sdk";
	
	//自定义的iq协议
	public static String ZALTETRO_WORKGROUP_NAMESPACE = "http://jabber.org/protocol/workgroup"; //获得所有的工作组列表
	public static String ZALTETRO_VALIATE_NAMESPACE = "http://jabber.org/protocol/validate"; //验证appkey是否合法
	public static String ZALTETRO_FAQ_NAMESPACE = "http://jabber.org/protocol/faq"; //获取FAQ列表

	public final static String DOMAIN_WITH_RESOURCE = "@zaltetro.com/android_kefu_sdk";
	public static String APP_AT_DOMAIN = "@zaltetro.com";
	public static String APP_DOMAIN = "zaltetro.com";
	/**
	 * 5222 is the standard XMPP client-to-server port.
	 */
	public static int APP_PORT = 5222;
	public static Boolean APP_DEBUG = true;
	public static String APP_VCARD_DOMAIN = "vjud.zaltetro.com"; //appkefu用户vCard搜索域
	public static String APP_MUC_DOMAIN = "conference.zaltetro.com"; //appkefu多用户聊天域
	public static String APP_AT_MUC_DOMAIN = "@conference.zaltetro.com"; //appkefu多用户聊天域
	public static String APP_WORKGROUP_DOMAIN = "workgroup.zaltetro.com"; //appkefu工作组域
	public static String APP_AT_WORKGROUP_DOMAIN = "@workgroup.zaltetro.com"; //appkefu工作组域
	public static String ZALTETRO_VALIDATE_APPKEY_DOMAIN = "validate.zaltetro.com"; //验证appkey是否合法 domain
	public static String ZALTETRO_SHOW_FAQ_DOMAIN = "faq.zaltetro.com"; //获取FAQ列表 domain

	/**
	 * Wraps the plain text in an XmppMsg and defers to the XmppMsg overload, returning whatever
	 * sendToServiceHandler reports.
	 */
	public static boolean send(String message, String to, String type, Context context) {
        return send(new XmppMsg(message), to, type, context);
    }
	
	/**
	 * Addresses a workgroup by name with a chosen agent; unlike send, the result of
	 * sendToServiceHandler is dropped, so the caller cannot learn whether the hand-off succeeded.
	 */
	public static void sendMessage(String workgroupname, String body, String agentname, Context context)
	{
		Intent intentSend = new Intent("com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE"); //send workgroup message
		intentSend.setClass(context, KFMainService.class);
		intentSend.putExtra("workgroupname", workgroupname);
		intentSend.putExtra("body", body);
		intentSend.putExtra("agentname", agentname);
		KFMainService.sendToServiceHandler(intentSend);
	}


	public static boolean send(XmppMsg xmppMsg, String to, String type, Context context)
	{
		Intent intentSend = new Intent("com.zaltetro.lib.action.SEND"); //send message
		intentSend.setClass(context, KFMainService.class);

		// When to is given, type must be non-null too, since it is compared here before the null
		// check below. Group and workgroup chats take to as a complete address; any other type
		// treats it as a bare user name and appends APP_AT_DOMAIN, so "user1" goes out as "user1"
		// plus that suffix.
		if(to != null)
		{
			if(type.equals("groupchat")) //向自己的多用户聊天室发送消息
			{
				intentSend.putExtra("to", to);
			}
			else if(type.equals("workgroupchat")) //向工作组发送消息
			{
				intentSend.putExtra("to", to);
			}
			else
			{
				intentSend.putExtra("to", to+KFTools.APP_AT_DOMAIN); //发送给好友
			}
		}
		// type travels only when given; with to null the Intent carries no recipient at all.
		if(type != null)
		{
			intentSend.putExtra("type", type);
		}

		intentSend.putExtra("xmppMsg", xmppMsg);

		return KFMainService.sendToServiceHandler(intentSend);
	}
	

	/**
	 * Starts the service through Context.startService, with neither message nor recipient extras.
	 */
	public static void startSvcIntent(Context c, String action) {
		Intent i = newSvcIntent(c, action, null, null);
		c.startService(i);
	}
	
	/**
	 * The four-argument constructor sets the action and an explicit component; a null message or
	 * to leaves that key out, so the receiver finds it absent rather than holding null.
	 */
	public static Intent newSvcIntent(Context c, String action, String message, String to) {
		Intent i = new Intent(action, null, c, KFMainService.class);
		if (message != null) { i.putExtra("message", message); }
		if (to != null) { i.putExtra("to", to); }
		return i;
	}
	
	public static void startSvcXMPPMsg(Context c, String message, String from, String type) {
		Intent i = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED", null, c, KFMainService.class);
		i.putExtra("message", message);
		i.putExtra("from", from);
		i.putExtra("type", type);
		
		KFMainService.sendToServiceHandler(i);
	}

	/**
	 * Same extras as startSvcXMPPMsg; only the action differs, and that alone separates the two
	 * kinds of incoming message.
	 */
	public static void notifyXMPPMsg(Context c, String message, String from, String type) {
		Intent i = new Intent("com.zaltetro.lib.action.XMPP.OTHER_MESSAGE_RECEIVED", null, c, KFMainService.class);
		i.putExtra("message", message);
		i.putExtra("from", from);
		i.putExtra("type", type);
		
		KFMainService.sendToServiceHandler(i);
	}
	
	public static void startSendingVoicePicture(Context c, String title, String content, String to) {
		Intent i = new Intent("com.zaltetro.lib.action.SEND.VOICE_PICTURE", null, c, KFMainService.class);
		i.putExtra("title", title);
		i.putExtra("content", content);	
		i.putExtra("to", to);
		
		KFMainService.sendToServiceHandler(i);
	}
	
	public static void startSvcXMPPPresence(Context c, String from, Presence.Type type) {
		Intent i = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED", null, c, KFMainService.class);
		
		// Presence.Type is an enum and Java enums are Serializable, so it goes into a Bundle
		// through putSerializable and is merged into the Intent's extras.
		Bundle data = new Bundle();
		data.putSerializable("type", type);
		i.putExtras(data);
		
		i.putExtra("from", from);
		KFMainService.sendToServiceHandler(i);
	}
}
