package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;

/**
 * 提供给外部service的接口一些具体实现，可集中调用
 */

public class KFTools {

	public static String APP_NAME = "android_kefu_sdk";
	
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
        
        KFMainService.sendToServiceHandler(intent);
        
    }

	public static void startSvcIntent(Context ctx, String action) {
		Intent i = newSvcIntent(ctx, action, null, null);
		ctx.startService(i);
	}
	
	public static Intent newSvcIntent(Context ctx, String action, String msg, String user) {
		Intent i = new Intent(action, null, ctx, KFMainService.class);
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
}
