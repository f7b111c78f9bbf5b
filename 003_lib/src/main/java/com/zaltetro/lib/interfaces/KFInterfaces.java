/*
 * Static entry points that turn host-app calls into work for KFMainService, the chat screen, the
 * message store or the vCard tag store. Most methods build an Intent whose action string picks the
 * operation and whose extras carry the arguments under fixed keys such as "username",
 * "workgroupname" or "nickname". Login, registration and logout go through Context.startService,
 * while nickname, online checks, FAQ, queue and vCard field calls hand the intent to
 * KFMainService.sendToServiceHandler. Clearing chat history and reading or writing tags skip
 * intents and call KFMessageHelper or XmppVCard directly on the caller's thread.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppVCard;

/***
 * SDK public entry points
 */
public class KFInterfaces {

	public static String ZalteTro_SDK_VERSION = "2.0.0";

	/**
	 * Opens KFChatActivity with the nickname stored under the "title" key. Pass an Activity
	 * context, because no FLAG_ACTIVITY_NEW_TASK is added and the platform requires it when an
	 * activity is started from any other kind of context.
	 */
	public static void startChat(Context context, String workGroup, String nickName, String greetings) {
		Intent i = new Intent(context, KFChatActivity.class);
		i.putExtra("workgroup", workGroup);
		i.putExtra("title", nickName);
		i.putExtra("greetings", greetings);
		context.startActivity(i);
	}

	//设置调试模式
	public static void enableDebugMode(Context context, Boolean enable){
		
		// 设置Setting Manager
		KFSettingsManager.getSettingsManager(context).setDebugMode(enable);
	}
	
	//启动后台Service
	public static void visitorLogin(Context context) {        
		// setting debug mode
		enableDebugMode(context, true);
		
        //启动Service
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID", null, context,
									KFMainService.class);
		// startService creates the service if it is not running and then delivers this intent to
		// it, so a visitor login can also bring up the service.
		context.startService(mServiceIntent);
	}
	
	/***
	 * 已知第三方应用用户名，获取聊天权限
	 * @param userID 第三方应用用户名
	 */
	public static void loginWithUserID(String userID, Context context) {
		// setting debug mode
		enableDebugMode(context, true);
		
		// Like visitorLogin, this first switches debug mode on, then sends the third-party user ID
		// under the same "username" key that the username/password actions use.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID", null, context,
				KFMainService.class);
		mServiceIntent.putExtra("username", userID);
		context.startService(mServiceIntent);
	}
	
	/***
	 * 直接使用SDK注册接口来获取权限
	 * @param username 注册用户名（可以没有，也可以是邮箱地址）
	 * @param password 注册密码（可以没有）
	 */
	public static void registerWithUsernameAndPassword(String username, String password, Context context){
		// Unlike the two login calls above, registration leaves the debug setting untouched;
		// either argument may be null, as the javadoc allows, and the extra is still added holding
		// null.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD", null, context,
				KFMainService.class);
		mServiceIntent.putExtra("username", username);
		mServiceIntent.putExtra("password", password);
		context.startService(mServiceIntent);
	}
	
	/***
	 * 登录权限
	 * @param username 注册用户名（可以没有，也可以是邮箱地址）
	 * @param password 注册密码（可以没有）
	 */
	public static void loginWithUsernameAndPassword(String username, String password, Context context){
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD", null, context,
				KFMainService.class);
		mServiceIntent.putExtra("username", username);
		mServiceIntent.putExtra("password", password);
		context.startService(mServiceIntent);	
	}
	
    /***
     * 清除聊天记录
     */
	public static void clearMessageRecords(String jid, Context context){
		// Deletion happens right away on the calling thread through the shared helper, with no
		// service round trip.
		KFMessageHelper messageHelper = KFMessageHelper.getMessageHelper(context);
		messageHelper.deleteMessages(jid);
    }
    
	
	/***
	 * 设置访客全名
	 * @param nickname 访客全名
	 */
	public static void setVisitorNickname(String nickname, Context context){
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.SET_VISITOR_NICKNAME", null, context, KFMainService.class);
		mServiceIntent.putExtra("nickname", nickname);
		
		// This intent is never given to startService; it only carries the action and extras into
		// KFMainService.sendToServiceHandler, so the component set on it plays no part here.
		KFMainService.sendToServiceHandler(mServiceIntent);
	}
	
	/***
	 * 异步检查客服在线状态
	 * @param kefuName 要检查的客服ID
	 */
	public static void checkKeFuIsOnlineAsync(String kefuName, Context context){

		// The method returns nothing, so the online status does not come back to the caller from
		// this call.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE",null,context,KFMainService.class);	
		mServiceIntent.putExtra("kefuname", kefuName);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}

	/***
	 * 异步查询常见问题
	 * @param workgroupName Workgroup名称
	 */
	public static void queryFAQ(String workgroupName, Context context){

		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ",null,context,KFMainService.class);	
		mServiceIntent.putExtra("workgroupname", workgroupName);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}
	
	/***
	 * 异步查询常见问题条目
	 * @param sectionID SectionID
	 */
	public static void queryFAQItems(String sectionID, Context context){

		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS",null,context,KFMainService.class);
		mServiceIntent.putExtra("sectionid", sectionID);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}

	/***
	 * 加入排队通知
	 * @param workgroupName
	 * @param nickname
	 */
	public static void joinChatSession(String workgroupName, String nickname, Context context){
		// Joining sends only the workgroup and nickname, while leaving also needs the thread ID.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION",null, context, KFMainService.class);	
		mServiceIntent.putExtra("workgroupname", workgroupName);
		mServiceIntent.putExtra("nickname", nickname);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}

	/***
	 * 离开排队通知
	 * @param workgroupName
	 * @param nickname
	 * @param threadid
	 */
	public static void leaveChatSession(String workgroupName, String nickname, String threadid, Context context){
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION",null, context, KFMainService.class);
		mServiceIntent.putExtra("workgroupname", workgroupName);
		mServiceIntent.putExtra("nickname", nickname);
		// The thread ID travels under the key "thread", not "threadid".
		mServiceIntent.putExtra("thread", threadid);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}

	/***
	 * 设置访客名片
	 */
	public static void setVCardField(String key, String value, Context context){

		// Each call sets one vCard key/value pair, so setting several fields takes one call per
		// field.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.kefu.SET_VCARD_FIELD",null,context,KFMainService.class);	
		mServiceIntent.putExtra("key", key);
		mServiceIntent.putExtra("value", value);
		KFMainService.sendToServiceHandler(mServiceIntent);
	}
	
	/***
	 * 获取用户标签
	 */
	public static KFUserTagsEntity getTags(Context context){
		// Tags are read synchronously from the XmppVCard instance tied to this context, while the
		// setters below call static XmppVCard methods and need no context.
		return XmppVCard.getInstance(context).getUserTags();
	}
	
	/***
	 * 设置用户标签
	 */
	public static void setTagNickname(String nickname){
		XmppVCard.setTagNickname(nickname);
	}
	public static void setTagSex(String sex){
		XmppVCard.setTagSex(sex);
	}
	public static void setTagLanguage(String language){
		XmppVCard.setTagLanguage(language);
	}
	public static void setTagCity(String city){
		XmppVCard.setTagCity(city);
	}
	public static void setTagProvince(String province){
		XmppVCard.setTagProvince(province);
	}
	public static void setTagCountry(String country){
		XmppVCard.setTagCountry(country);
	}
	public static void setTagOther(String other){
		XmppVCard.setTagOther(other);
	}
	public static void setTagLinkfullID(String linkfullID){
		XmppVCard.setTagLinkFullID(linkfullID);
	}
	
	/***
	 * 登出
	 * @param context
	 */
	public static void Logout(Context context){
		// Because this uses startService, a disconnect request starts KFMainService if it is not
		// already running.
		Intent mServiceIntent = new Intent("com.zaltetro.lib.action.DISCONNECT",null,context,KFMainService.class);	
		context.startService(mServiceIntent);
	}
}
