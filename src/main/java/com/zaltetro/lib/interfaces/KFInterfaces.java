package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.utils.KFSettingsManager;

/**
 * Visitor-side facade. Like KFIMInterfaces, it only builds Intents for KFMainService and returns
 * nothing.
 */
public class KFInterfaces {
	
	/**
	 * 游客登录（以openudid作为用户id登录到服务器）
	 * @param context
	 */
	public static void visitorLogin(Context context){
		
		// as the KFAPIs logins: the keep-alive may sign in again
		KFAPIs.IS_LOGOUT = false;
    	// startService creates KFMainService if needed, so this can be the first call. The setters
    	// below go through sendToServiceHandler instead.
    	final Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID", null, context, KFMainService.class);
    	context.startService(intent);
    	
	}
	
	/**
	 * 设置游客端昵称
	 * @param nickname
	 * @param context
	 */
	public static void setVisitorNickname(String nickname, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.kefu.SET_VISITOR_NICKNAME", null, context, KFMainService.class);
    	intent.putExtra("nickname", nickname);
    	KFMainService.sendToServiceHandler(intent);
    	
	}

	/**
	 * 检测指定客服用户是否在线
	 * @param kefuname		客服用户名
	 * @param context
	 */
	public static void checkKeFuIsOnline(String kefuname, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE", null, context, KFMainService.class);
    	// the service reads the workgroup under "workgroupname" (as KFAPIs sends it)
    	intent.putExtra("workgroupname", kefuname);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 设置客服端VCard指定属性值
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void setVCardField(String key, String value, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.kefu.SET_VCARD_FIELD", null, context, KFMainService.class);
    	intent.putExtra("key", key);
    	intent.putExtra("value", value);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 游客端退出登录
	 * @param context
	 */
	public static void Logout(Context context){

    	// Same DISCONNECT action as KFIMInterfaces.Logout; as KFAPIs.Logout, the keep-alive does
    	// not sign in again until the next login.
    	KFAPIs.IS_LOGOUT = true;
    	final Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT", null, context, KFMainService.class);
    	context.startService(intent);
    	
	}
	

	/**
	 * 排队聊天: opens the queue chat screen of the workgroup (KFQChatActivity), which joins its queue.
	 */
	public static void startQueueChat(Context context,
			KFCallBack businessCallBack, String workgroupName, String customTitle) {
		Intent intent = new Intent(context, KFQChatActivity.class);
		// the host may call with its application context
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// KFQChatActivity reads its title from "wintitle", not the "title" key used by the
		// one-to-one chat screen.
		intent.putExtra("wintitle", customTitle);
        intent.putExtra("workgroupName", workgroupName);
        
		if (businessCallBack == null) {
			intent.putExtra("showTop", false);
		} else {
			intent.putExtra("showTop", true);
			KFSettingsManager.getSettingsManager(context).m_callBack = businessCallBack;
		}

		context.startActivity(intent);
	}
}
