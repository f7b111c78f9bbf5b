/*
 * Builds Android Intents aimed at KFMainService and hands them to it, mostly through
 * KFMainService.sendToServiceHandler, while startSvcIntent uses Context.startService instead. Each
 * helper fixes an action string and stores its arguments as extras under fixed keys such as
 * "body", "to" and "from", which the service must read back with the same keys. The static domain
 * fields are derived from APP_DOMAIN, and isSystemBuddy is the one method that inspects a live
 * connection instead of building an Intent.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.xmpp.XmppMsg;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 提供给外部service的接口一些具体实现，可集中调用
 */

public class KFTools {

	public static String APP_NAME = "android_kefu_sdk";

	// the server's domain (KFSettingsManager NORMAL_HOST); DOMAIN ≡ APP_AT_DOMAIN
	public static String APP_DOMAIN = "xmpp.support-desk.example";
	/**
	 * These derived fields are computed once when the class is initialized, so reassigning
	 * APP_DOMAIN later leaves them holding the old domain.
	 */
	public static String APP_AT_DOMAIN = "@" + APP_DOMAIN;
	public static String DOMAIN = APP_AT_DOMAIN;
	public static String APP_MUC_DOMAIN = "conference." + APP_DOMAIN; //多用户聊天域
	public static String APP_AT_MUC_DOMAIN = "@" + APP_MUC_DOMAIN;
	
	/**
     * Send Message
     */
    public static void sendMessage(String comId,
                                            String workgroupName, 
                                            String body, 
                                            String agentName,
                                            String msgPacketId, 
                                            String sessionId, 
                                            String type, 
                                            Context context){
        
        // The workgroup extra joins comId and workgroupName with an underscore, so comId "12" and
        // workgroupName "sales" give "12_sales"; the four-argument overload below passes its name
        // through unchanged.
        Intent intent = new Intent(KFConstants.ACTION_SEND_WORKGROUP_MESSAGE);
        intent.setClass(context,
        		KFMainService.class);
        
        //工作组名称
        intent.putExtra("workgroupname", comId + "_" + workgroupName);
        
        //消息内容
        intent.putExtra("body", body);
        intent.putExtra("agentname", agentName);
        intent.putExtra("msgpacketid", msgPacketId);
        intent.putExtra("sessionid", sessionId);
        intent.putExtra("type", type);
        
        // The boolean result of sendToServiceHandler is dropped here, so callers cannot tell
        // whether the hand-off succeeded.
        KFMainService.sendToServiceHandler(intent);
        
    }

	public static void startSvcIntent(Context ctx, String action) {
		// Passing null for both message and user leaves the intent carrying only its action.
		Intent i = newSvcIntent(ctx, action, null, null);
		ctx.startService(i);
	}
	
	public static Intent newSvcIntent(Context ctx, String action, String msg, String user) {
		Intent i = new Intent(action, null, ctx, KFMainService.class);
		// A null argument is left out entirely, so the service finds the key absent rather than
		// mapped to null.
		if (msg != null) i.putExtra("message", msg);
		if (user != null) i.putExtra("to", user);
		return i;
	}
	
    /**
    *
    * XMPP Message
    */
    public static void startSvcXMPPMsg(Context ctx, String body, String voiceurl, String from) {
	    	Intent i = new Intent(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED, null, ctx, KFMainService.class);
	    	
	    	i.putExtra("body", body);
	    	// voiceurl is stored even when null, unlike the null-skipping extras in newSvcIntent.
	    	i.putExtra("voiceurl", voiceurl);
	    	i.putExtra("from", from);
	    	
	    	KFMainService.sendToServiceHandler(i);
	    }

	public static void sendMessage(String workgroupname, String body, String agentname, Context context)
	{
		Intent intentSend = new Intent(KFConstants.ACTION_SEND_WORKGROUP_MESSAGE);
		intentSend.setClass(context, KFMainService.class);
		intentSend.putExtra("workgroupname", workgroupname);
		intentSend.putExtra("body", body);
		intentSend.putExtra("agentname", agentname);
		KFMainService.sendToServiceHandler(intentSend);
	}

	public static void startSendingVoicePicture(Context c, String title, String content, String to) {
		Intent i = new Intent(KFConstants.ACTION_SENDING_VOICE_PICTURE, null, c, KFMainService.class);
		i.putExtra("title", title);
		i.putExtra("content", content);
		i.putExtra("to", to);

		KFMainService.sendToServiceHandler(i);
	}

	public static boolean send(String message, String to, String type, Context context) {
        return send(new XmppMsg(message), to, type, context);
    }

	public static boolean send(XmppMsg xmppMsg, String to, String type, Context context)
	{
		Intent intentSend = new Intent("com.zaltetro.lib.action.SEND"); //send message
		intentSend.setClass(context, KFMainService.class);

		if(to != null)
		{
			// When to is non-null, type must also be non-null, because equals is called on it
			// before the null check further down.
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
				// For any type other than groupchat or workgroupchat, to is a bare user name and
				// gets the domain appended, so "user1" becomes "user1" followed by APP_AT_DOMAIN.
				intentSend.putExtra("to", to+KFTools.APP_AT_DOMAIN); //发送给好友
			}
		}
		if(type != null)
		{
			intentSend.putExtra("type", type);
		}

		intentSend.putExtra("xmppMsg", xmppMsg);

		// Returns whatever sendToServiceHandler reports for this intent.
		return KFMainService.sendToServiceHandler(intentSend);
	}

	public static void notifyXMPPMsg(Context c, String message, String from, String type) {
		Intent i = new Intent("com.zaltetro.lib.action.XMPP.OTHER_MESSAGE_RECEIVED", null, c, KFMainService.class);
		i.putExtra("message", message);
		i.putExtra("from", from);
		i.putExtra("type", type);
		
		KFMainService.sendToServiceHandler(i);
	}

	public static void startSvcXMPPPresence(Context c, String from, Presence.Type type) {
		Intent i = new Intent("com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED", null, c, KFMainService.class);
		
		Bundle data = new Bundle();
		// Presence.Type is a Java enum and therefore Serializable, so the service must read it
		// back with getSerializable("type").
		data.putSerializable("type", type);
		i.putExtras(data);
		
		i.putExtra("from", from);
		KFMainService.sendToServiceHandler(i);
	}

	/**
	 * A server address rather than a person: a service of the server (no user part) or the
	 * signed-in account itself.
	 */
	public static boolean isSystemBuddy(XMPPConnection connection, String jid) {
		// A null JID or one without '@' has no user part and counts as a system address.
		if (jid == null || jid.indexOf('@') < 0) {
			return true;
		}
		// Bare addresses drop the resource, so "user1@host/phone" matches a signed-in
		// "user1@host/desk"; if no user is signed in, the result is false.
		return connection.getUser() != null
				&& StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(connection.getUser()));
	}
}
