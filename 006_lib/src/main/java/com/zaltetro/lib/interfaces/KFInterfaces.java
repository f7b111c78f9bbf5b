/*
 * Static entry points for a customer-service chat SDK; each one forwards to another component
 * instead of doing the work itself. Some calls build an Intent with an action string and extras
 * for KFMainService, then either start the service or pass the Intent to
 * KFMainService.sendToServiceHandler. Others open the chat, queue or FAQ activities with extras.
 * The rest call the XMPP vCard, workgroup, network and message-database helpers directly and
 * return their results. A business callback given to the chat starters is stored in the settings
 * manager, which is the state this facade shares with the activity it launches.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFFAQSectionsActivity;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppMsg;
import com.zaltetro.lib.xmpp.XmppVCard;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.util.List;

public class KFInterfaces {
	//当前SDK版本号
	public static String ZalteTro_SDK_VERSION = "1.9.9";
	
	/**
     * 设置调试模式
     * 
     * @param enable
     */
	public static void enableDebugMode(Context context, Boolean enable){
		// Only stores the flag on the settings manager for this context; nothing else happens
		// here.
		KFSettingsManager.getSettingsManager(context).setDebugMode(enable);
	}
	
	/**
	 * 访客用户
	 * 
	 */
	public static void visitorLogin(Context context)
	{
		// Visitor login always turns debug mode on before connecting, which overrides an earlier
		// enableDebugMode(context, false).
		enableDebugMode(context, true);
		//登录即时通讯服务器
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID");
		// No credentials are attached; the action string is the only thing that tells the service
		// what to do.
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
	}
	
	/**
     * 设置访客的昵称
     * 
     * @param nickname
     */
	public static void setVisitorNickname(String nickname, Context context){
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.SET_VISITOR_NICKNAME");
		intent.setClass(context, KFMainService.class);
		intent.putExtra("nickname", nickname);
		// Unlike visitorLogin, this does not call startService; the nickname goes to
		// KFMainService.sendToServiceHandler as the "nickname" extra.
		KFMainService.sendToServiceHandler(intent);
	}
	
	/**
     * 异步检测客服是否在线
     * 
     * @param kefuname
     */
	public static void checkKeFuIsOnlineAsync(String kefuname, Context context){
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE");
		intent.setClass(context, KFMainService.class);
		intent.putExtra("kefuname", kefuname);
		// Returns nothing. Any answer depends on what the service does with the "kefuname" extra,
		// unlike isKeFuOnlineSync, which returns its answer directly.
		KFMainService.sendToServiceHandler(intent);
	}
	
	/**
     * 同步检测客服是否在线
     * 
     * @param kefuUsername
     */
	public static Boolean isKeFuOnlineSync(String kefuUsername){
		
		// Returned as is from KFNetworkUtils.checkKeFuOnline with no fallback, so a null from
		// there reaches the caller.
		Boolean isOnline = KFNetworkUtils.checkKeFuOnline(kefuUsername);
		
		return isOnline;
		
	}
	
	/**
     * 该通道客服是否在线
     * 
     * @param context
     * @param workgroupName 客服通道名称
     */
	public static Boolean isWorkgroupOnline(Context context, String workgroupName){
		
		// Asks the context-bound workgroup helper directly, without going through KFMainService.
		XmppWorkgroup mWorkgroup = XmppWorkgroup.getInstance(context);
		
        Boolean isOnline = mWorkgroup.isOnline(workgroupName);
        
        return isOnline;
		
	}
	
	/**
     * 显示客服制定的FAQ Activity
     * 
     * @param context
     */
	public static void showFAQ(Context context){
		// No flags are added, so the context should be an Activity; Android refuses to start an
		// activity from other contexts without FLAG_ACTIVITY_NEW_TASK.
		context.startActivity(new Intent(context,
				KFFAQSectionsActivity.class));
	}
	
	/**
     * 开始会话
     * 
     * @param context
     * @param username
     * @param greetings
     * @param customTitle
     */
	public static void startChatWithKeFu(Context context, String username, String greetings, String customTitle){
		// KFChatActivity gets "username", "greetings" and "title"; no "showTop" extra is set here,
		// unlike the VIP variant.
		Intent intent = new Intent(context, KFChatActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("greetings", greetings);
        intent.putExtra("title", customTitle);
        
        context.startActivity(intent);
	}

	/**
	 * VIP开始会话
	 * 
	 * @param context
	 * @param businessCallBack
	 * @param kefuname
	 * @param greetings
	 * @param customTitle
	 */
	public static void startChatWithKeFuVIP(Context context,
			KFCallBack businessCallBack, String kefuname, String greetings,
			String customTitle) {
		Intent intent = new Intent(context, KFChatActivity.class);
		intent.putExtra("username", kefuname);
		intent.putExtra("greetings", greetings);
		intent.putExtra("title", customTitle);
		// showTop reflects whether a callback was supplied. The callback object is not put into
		// the Intent, so the settings manager is the only place this method leaves it. A null
		// callback does not clear one stored earlier.
		if (businessCallBack == null) {
			intent.putExtra("showTop", false);
		} else {
			intent.putExtra("showTop", true);
			KFSettingsManager.getSettingsManager(context).setCallBackInstance(
					businessCallBack);
		}

		context.startActivity(intent);
	}
	
	/**
	 * 进入队列会话
	 * 
	 * @param context
	 * @param businessCallBack
	 * @param workgroupName
	 * @param customTitle
	 */
	public static void startQueueChat(Context context,
			KFCallBack businessCallBack, String workgroupName, String customTitle) {
		Intent intent = new Intent(context, KFQChatActivity.class);
		
		// The queue screen takes its title under "wintitle", not under "title" as KFChatActivity
		// does.
		intent.putExtra("wintitle", customTitle);
        intent.putExtra("workgroupName", workgroupName);
        
		// Same callback handling as startChatWithKeFuVIP; a null callback leaves any previously
		// stored one in place.
		if (businessCallBack == null) {
			intent.putExtra("showTop", false);
		} else {
			intent.putExtra("showTop", true);
			KFSettingsManager.getSettingsManager(context).setCallBackInstance(
					businessCallBack);
		}

		context.startActivity(intent);
	}
	
	/**
     * 发送文本消息
     * 
     * @param message
     * @param to
     * @param type
     * @param ctx
     */
    public static void sendTextMessage(String message, String to, String type, Context ctx){
    	
    	//发送消息给某一个人，而非聊天室
    	Intent intent = new Intent("com.zaltetro.lib.action.SEND");
    	intent.setClass(ctx, KFMainService.class);
    	if(to!=null){
    		// KFTools.APP_AT_DOMAIN is appended to the bare username to form the full address.
    		// When to is null, no "to" extra is added at all.
    		intent.putExtra("to", to + KFTools.APP_AT_DOMAIN);
    	}
    	if(type!=null){
    		intent.putExtra("type", type);
    	}
    	// The text is wrapped in an XmppMsg extra; message is not null-checked here.
    	intent.putExtra("xmppMsg", new XmppMsg(message));
    	KFMainService.sendToServiceHandler(intent);    	
    }
    
    /**
     * 发送图片消息
     * 
     * @param pictureLocalPath
     * @param to
     * @param body
     * @param context
     */
    public static void sendPictureMessage(String pictureLocalPath, String to,
			String body, Context context) {
		//上传图片消息，并异步发送
		KFNetworkUtils kfNetworkUtils = new KFNetworkUtils();
	
		// The sender is whatever username the settings manager currently holds, and the message
		// type is fixed to "chat".
		String username = KFSettingsManager.getSettingsManager(context).getUsername();
		KFNetworkUtils.UploadImageTask task = kfNetworkUtils.new UploadImageTask(
				context,
				username,
				to,
				"chat");

		// The local path is the task's only argument; no result is read here.
		task.execute(pictureLocalPath);
		
	}

	/**
	 * 设置用户的个人信息
	 * 
	 * @param field
	 * @param value
	 */
	public static void setVCardField(String field, String value, Context context) {

		Intent intent = new Intent("com.zaltetro.lib.action.kefu.SET_VCARD_FIELD");
		intent.setClass(context, KFMainService.class);
		// Field name and value travel as the generic "key" and "value" extras, so this one method
		// covers every vCard field the service handles.
		intent.putExtra("key", field);
		intent.putExtra("value", value);
		KFMainService.sendToServiceHandler(intent);
	}
	
	/**
	 * 进入客服队列
	 * 
	 * @param workgroupName
	 */
	public static void joinQueue(String workgroupName, Context context) {
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.JOIN_QUEUE");
		intent.setClass(context, KFMainService.class);
		intent.putExtra("workgroupName", workgroupName);
		KFMainService.sendToServiceHandler(intent);
	}
	
	  /**
     * 获得与某个好友所有聊天记录
     * 
     * @param user
     * @return
     */
    public static List getAllMessageRecords(String user, Context context){
        // Delegates to the context's KFMessageHelper and returns a raw List whose element type is
        // set by that helper.
        return KFMessageHelper.getMessageHelper(context).getAllMessages(user);
    }

    /**
     * 获得与某个好友聊的聊天记录
     * 
     * @param user
     * @param startIndex
     * @param count
     * @return
     */
    public static List getMessageRecords(String user, int startIndex, int count, Context context){
    	
        // startIndex and count are passed through unchecked.
        return KFMessageHelper.getMessageHelper(context).getMessages(user, startIndex, count);
        
    }
    
    /**
     * 获得用户附加属性
     * 
     * @return
     */
    public static KFUserTagsEntity getTags(Context context) {

        // Reads through the context-bound XmppVCard instance, while the setTag methods below call
        // static XmppVCard setters and take no Context.
        return XmppVCard.getInstance(context).getUserTags();

    }

    /**
	 * 设置用户的昵称
	 * @param nickname
	 */
	public static void setTagNickname(String nickname){

		// Each setTag method forwards one value to the matching static XmppVCard setter.
		XmppVCard.setTagNickname(nickname);
	}
	
	/**
	 * 设置用户的性别 
	 * @param sex
	 */
	public static void setTagSex(String sex){

		XmppVCard.setTagSex(sex);
	}
	
	/**
	 * 设置用户的语言
	 * @param language
	 */
	public static void setTagLanguage(String language){

		XmppVCard.setTagLanguage(language);
	}
	
	/**
	 * 设置用户的城市
	 * @param city
	 */
	public static void setTagCity(String city){

		XmppVCard.setTagCity(city);
	}
	
	/**
	 * 设置用户的省份 
	 * @param province
	 */
	public static void setTagProvince(String province){

		XmppVCard.setTagProvince(province);
	}
	
	/**
	 * 设置用户的国家
	 * @param country
	 */
	public static void setTagCountry(String country){

		XmppVCard.setTagCountry(country);
	}
	
	/**
	 * 设置用户的其他数据
	 * @param other
	 */
	public static void setTagOther(String other){

		XmppVCard.setTagOther(other);
	}

	/**
	 * 退出登录
	 * 
	 * @param context
	 */
	public static void Logout(Context context) {
		Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT");
		intent.setClass(context, KFMainService.class);
		// The disconnect request starts KFMainService with the DISCONNECT action, so the running
		// service receives and handles it.
		context.startService(intent);
	}

	
}
