/*
 * Static entry points that an app calls to drive the customer-service chat library. Most methods
 * pack their arguments into an Intent, with an action string and named extras, and hand it to
 * KFMainService. Login, register and logout go through startService. Session, robot, rating, FAQ
 * and tag calls go through KFMainService.sendToServiceHandler, so the work happens in the service
 * and these methods report nothing about its outcome. A few methods read or change local state
 * directly: the stored username via KFSettingsManager, connection state via XmppWorkgroup, tags
 * via XmppTag and message deletion via KFMessageHelper. Both startChat overloads open
 * KFChatActivity and park the caller's KFCallBack on the shared settings manager.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

/**
 * @description im open api 
 *
 */
public class KFAPIs {
	
	/**
	 * Public mutable statics that any class can read or overwrite; no method in this class reads
	 * HOST, Port or DEBUG.
	 */
	public static String HOST = "im-gateway.example";
	public static int Port = 5222;
	public static boolean DEBUG = false;
	/**
	 * Version text exposed to callers; nothing in this class reads it.
	 */
	public static String ZalteTro_SDK_VERSION = "2.9.8";
	
	
	/**
	 * @description  用户是否登录过 
	 * @param context
	 * @return true:用户之前使用userid或者匿名登录过
	 * 
	 */
	public static Boolean hasUserOnceLogined(Context context){
		
		// A trimmed name of length 0 or 1 counts as never logged in: after Logout stores "" this
		// returns false, while "ab" returns true.
		String username = KFSettingsManager.getSettingsManager(context).getUsername().trim();
		if (username == null || username.length() <= 1){
			return false;
		}
		else {
			return true;
		}
	}
	
	
	/**
	 * @description  用户是否连接上网关（即当前用户是否登录）
	 * @return true:用户当前已连接网关，登录成功，false:未连接上网关，登录不成功
	 * 
	 */
	public static Boolean isConnected(){
		// Reports the live connection state kept by XmppWorkgroup rather than anything stored in
		// settings, so it needs no Context.
		return XmppWorkgroup.isConnected();
	}
	
	/**
	 * @description 获取用户名
	 * @param context
	 * @return  用户名
	 */
	public static String getUsername(Context context){
		
		// The stored name comes back trimmed, so surrounding spaces saved in settings never reach
		// callers; after Logout this is the empty string.
		String username = KFSettingsManager.getSettingsManager(context).getUsername().trim();
		return username;
	}

	
	/**
	 * @see com.zaltetro.lib.interfaces.KFAPIs#startChat(Context context, String workgroup, String title, String product,	Boolean menu, int count, Boolean robot, KFCallBack callBack)
	 * @description  startChat 打开通话界面
	 * @param workgroup  客服工作组名称
	 * @param title   标题
	 * @param product  产品名称
	 * @param menu       是否显示直跳服务
			     true  发起聊天后发送menu菜单消息
			     false 不发送menu菜单消息  
	 * @param count      系统消息显示条数（0 默认显示列表中全部消息，大于0 系统消息显示条数）
	 * @param robot         true  默认开启机器人客服    false 默认接通人工客服
	 * @param callBack    KFCallBack 回调函数
	 */
	public static void startChat(Context context, String workgroup, 
			String title, String product,
			Boolean menu, int count, Boolean robot, KFCallBack callBack) 
	{
		// Explicit Intent naming KFChatActivity; each argument becomes a plain extra under the key
		// shown, and renaming a key changes what the chat screen receives.
		Intent chatintent = new Intent(context, KFChatActivity.class);
		/** 添加工作组 */
		chatintent.putExtra("workgroup", workgroup);
		chatintent.putExtra("title", title);
		chatintent.putExtra("product", product);
		chatintent.putExtra("menu", menu);
		chatintent.putExtra("count", count);
		chatintent.putExtra("robot", robot);
		context.startActivity(chatintent);
		
		// startActivity only queues the launch, so storing the callback right afterwards still
		// places it on the settings manager before the new screen is created when this runs on the
		// main thread. A later startChat call replaces the callback.
		KFSettingsManager.getSettingsManager(context).callBack = callBack;
	}
	
	/**
	 * @see com.zaltetro.lib.interfaces.KFAPIs#startChat(Context context, String workgroup, String title, String product, Boolean menu,	int count, Bitmap kefuAvatarBitmap, Bitmap userAvatarBitmap, Boolean robot, KFCallBack callBack)
	 * @description  startChat 打开通话界面
	 * @param workgroup  客服工作组名称
	 * @param title   标题
	 * @param product  产品名称
	 * @param menu       是否显示直跳服务
			     true  发起聊天后发送menu菜单消息
			     false 不发送menu菜单消息  
	 * @param count      系统消息显示条数（0 默认显示列表中全部消息，大于0 系统消息显示条数）
	 * @param kefuAvatarBitmap    客服头像
	 * @param userAvatarBitmap   用户自定义头像
	 * @param robot         true  默认开启机器人客服    false 默认接通人工客服
	 * @param callBack    KFCallBack 回调函数
	 */
	public static void startChat(Context context, String workgroup, 
					String title, String product,
					Boolean menu, int count, 
					Bitmap kefuAvatarBitmap, Bitmap userAvatarBitmap,
					Boolean robot, KFCallBack callBack) 
	{
		// Same extras as the shorter overload, plus the two avatar bitmaps added below.
		Intent chatintent = new Intent(context, KFChatActivity.class);
		/** 添加工作组 */
		chatintent.putExtra("workgroup", workgroup);
		chatintent.putExtra("title", title);
		chatintent.putExtra("product", product);
		chatintent.putExtra("menu", menu);
		chatintent.putExtra("count", count);
		chatintent.putExtra("robot", robot);
	
		// Bitmap is Parcelable, so both avatars ride in a nested Bundle under "bitmapbundle"
		// rather than as top-level extras. The whole Intent, bitmaps included, is parcelled when
		// the activity starts, so large images add to that transaction's size.
		Bundle bundle = new Bundle();
		bundle.putParcelable("kefuavatarbitmap", kefuAvatarBitmap);
		bundle.putParcelable("useravatarbitmap", userAvatarBitmap);
	
		chatintent.putExtra("bitmapbundle", bundle);
	
		context.startActivity(chatintent);	
		
		KFSettingsManager.getSettingsManager(context).callBack = callBack;
	}
	
	
	public static void startRobotChat(){
		
	}
	
	/**
	 * @description 调试模式开关（目前不做任何处理）
	 */
	public static void enableDebugMode(Context context, Boolean isWebTXShowLog){
		
	}
	
	/**
	 * @description 访客用户自动登录（匿名登录）
	 * @param context
	 */
	public static void visitorLogin(Context context){

		// Only the action is sent; unlike the other login and register methods, no username or
		// password travels with it.
		Intent loginServiceIntent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID",null, context, KFMainService.class);
		loginServiceIntent.setClass(context, KFMainService.class);
		// startService creates KFMainService if it is not running. The session calls further down
		// use the static sendToServiceHandler instead, and none of them starts the service first.
		context.startService(loginServiceIntent);
	}
	
	/**
	 * @description 用户自定义ID登录方式
	 * @param username，用户ID。
	 * @param context
	 */
	public static void loginWithUserID(String username, Context context){

		Intent loginServiceIntent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID",null, context, KFMainService.class);
		// The caller's own ID goes under the "username" key, the same key the password-based
		// methods use.
		loginServiceIntent.putExtra("username", username);
		loginServiceIntent.setClass(context, KFMainService.class);
		context.startService(loginServiceIntent);
	}
	
	
	/**
	 * @description 用户自定义用户名和密码注册
	 * @param userId，用户名。
	 * @param password，密码。
	 * @param context
	 */

	public static void registerWithUsernameAndPassword(String userId, String password, Context context){
		
		// Each action string is matched as written; this register action contains a kefu segment
		// that the username-and-password login action below does not.
		Intent serviceIntent = new Intent("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD",null, context, KFMainService.class);
		serviceIntent.putExtra("username", userId);
		serviceIntent.putExtra("password", password);
		serviceIntent.setClass(context, KFMainService.class);
		context.startService(serviceIntent);
	}
	
	/**
	 * @description 用户自定义用户名和密码登录方式
	 * @param userId，用户名。
	 * @param password，密码。
	 * @param context
	 */
	public static void loginWithUsernameAndPassword(String userId, String password, Context context){
		
		// Username and password travel as plain string extras under the same keys
		// registerWithUsernameAndPassword uses.
		Intent serviceIntent = new Intent("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD",null, context, KFMainService.class);
		serviceIntent.putExtra("username", userId);
		serviceIntent.putExtra("password", password);
		serviceIntent.setClass(context, KFMainService.class);
		context.startService(serviceIntent);
	}
	
	/**
	 * @description clear message records<br>
	 */
	public static void clearMessageRecords(String workgroupName, Context context){

		// Works directly through KFMessageHelper instead of through an Intent, so the call is made
		// on the caller's thread.
		KFMessageHelper messagehelper = KFMessageHelper.getMessageHelper(context);
		messagehelper.deleteMessages(workgroupName);
	}
	
	/**
	 * @description checkKeFuIsOnlineAsync<br>
	 */
	public static void checkKeFuIsOnlineAsync(String workgroupName, Context context){

		// This workgroup name goes under the key "kefuname", while the other workgroup-based calls
		// use "workgroupname".
		Intent intent_webchat = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE",null, context, KFMainService.class);
		intent_webchat.putExtra("kefuname", workgroupName);
		KFMainService.sendToServiceHandler(intent_webchat);
	}
	
	/**
	 * @description 查询FAQ
	 * @param workgroupName
	 * @param context
	 */
	public static void queryFAQ(String workgroupName, Context context){
		Intent keFuIntent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ",null, context, KFMainService.class);
		keFuIntent.putExtra("workgroupname", workgroupName);
		
		KFMainService.sendToServiceHandler(keFuIntent);
	}
	
	/**
	 * @description 查询FAQ条目
	 * @param sectionid
	 * @param context
	 */
	public static void queryFAQItems(String sectionid, Context context){
		Intent keFuIntent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS",
						null, context, KFMainService.class);
		// Takes a section id instead of a workgroup name, so it targets one FAQ section's items
		// rather than the whole FAQ.
		keFuIntent.putExtra("sectionid", sectionid);
		
		KFMainService.sendToServiceHandler(keFuIntent);
	}
	
	/**
	 * @description requestMenu<br>
	 */
	public static void requestMenu(String workgroupName, Context context){
		/**
		 * 请求获取菜单
		 */
		Intent intentQueryMenu = new Intent("com.zaltetro.lib.action.KEFU_QUERY_MENU",
				null, context, KFMainService.class);
		// Asks the service for the workgroup's menu; the result is not returned here.
		intentQueryMenu.putExtra("workgroupname", workgroupName);
		
		KFMainService.sendToServiceHandler(intentQueryMenu);
	}
	
	/**
	 * @description joinChatSession
	 */
	public static void joinChatSession(String workgroupName, String nickName, Context context){
		
		/**
		 * 发送加入会话请求
		 */
		Intent intentJoin = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION",
				null, context, KFMainService.class);

		intentJoin.putExtra("workgroupname", workgroupName);
		// Joining sends workgroup and nickname; leaving and closing also need the thread value.
		intentJoin.putExtra("nickname", nickName);
		
		KFMainService.sendToServiceHandler(intentJoin);
	}
	
	/**
	 * @description robotJoinChat<br>
	 */
	public static void robotJoinChat(String workgroupName, Context context){
		/**
		 * 机器人加入会话 
		 */

		Intent intentRobotJoin = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT",
				null, context, KFMainService.class);
		// Only the workgroup name is sent; no nickname travels with the robot join request.
		intentRobotJoin.putExtra("workgroupname", workgroupName);

		KFMainService.sendToServiceHandler(intentRobotJoin);
	}
	
	/**
	 * @description robotQueryAnswer<br>
	 */
	public static void robotQueryAnswer(String workgroupName, String menuid, Context context){
		/**
		 * 根据 menuid 获取机器人回答
		 */
		Intent intentRobotQueryAnswer = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER",
				null, context, KFMainService.class);
		intentRobotQueryAnswer.putExtra("workgroupname", workgroupName);
		// The menu id is sent under the key "questionid"; robotRateAnswer uses the same key for
		// the same value.
		intentRobotQueryAnswer.putExtra("questionid", menuid);
		
		KFMainService.sendToServiceHandler(intentRobotQueryAnswer);
	}
	
	/**
	 * @description robotQueryAnswerBymsg<br>
	 */
	public static void robotQueryAnswerBymsg(String workgroupName, String msg, Context context){
		/**
		 * 根据 msg 获取机器人回答
		 */
		Intent intentRobotQueryAnswer = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG",
				null, context, KFMainService.class);
		intentRobotQueryAnswer.putExtra("workgroupname", workgroupName);
		// Free text goes under "msg" with its own action, so the service can tell it apart from a
		// menu-id query.
		intentRobotQueryAnswer.putExtra("msg", msg);
		
		KFMainService.sendToServiceHandler(intentRobotQueryAnswer);
	}
	
	/**
	 * @description robotRateAnswer<br>
	 * 机器人评价接口
	 */
	public static void robotRateAnswer(String workgroupName, String menuid, String rateString, Context context){
		
		Intent rateIntent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER",
				null, context, KFMainService.class);
		rateIntent.putExtra("workgroupname", workgroupName);
		rateIntent.putExtra("questionid", menuid);
		// The rating travels as a string, passed on unchanged.
		rateIntent.putExtra("rate", rateString);
		
		KFMainService.sendToServiceHandler(rateIntent);
	}

	/**
	 * @description ackMessageReceived<br>
	 * 消息回执
	 */
	public static void ackMessageReceived(String workgroupName, String agentName, String msgPacketId, Context context){
		
		Intent ackIntent = new Intent("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED",
				null, context, KFMainService.class);
		ackIntent.putExtra("workgroupname", workgroupName);
		ackIntent.putExtra("agentname", agentName);
		// The packet id names the single message being acknowledged; the agent goes under
		// "agentname", the key rateAgent also uses.
		ackIntent.putExtra("msgpacketid", msgPacketId);

		KFMainService.sendToServiceHandler(ackIntent);
	}
	
	/**
	 * @description leaveChatSession<br>
	 */
	public static void leaveChatSession(String workgroupName, String nickName, String thread, Context context){
		/**
		 * 发送离开会话请求
		 */
		Intent intentJoin = new Intent("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION",
				null, context, KFMainService.class);
		intentJoin.putExtra("workgroupname", workgroupName);
		intentJoin.putExtra("nickname", nickName);
		// Leave and close send identical extras (workgroupname, nickname, thread); only the action
		// differs.
		intentJoin.putExtra("thread", thread);

		KFMainService.sendToServiceHandler(intentJoin);
	}
	
	/**
	 * @description closeChatSession<br>
	 */
	public static void closeChatSession(String workgroupName, String nickName,	String thread, Context context){
		Intent intentJoin = new Intent("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION",
				null, context, KFMainService.class);
		intentJoin.putExtra("workgroupname", workgroupName);
		intentJoin.putExtra("nickname", nickName);
		intentJoin.putExtra("thread", thread);
		KFMainService.sendToServiceHandler(intentJoin);
	}
	
	/**
	 * @description rateAgent<br>
	 */
	public static void rateAgent(String workgroupName, String agentJid, String rateString, Context context){
		
		Intent rateIntent = new Intent("com.zaltetro.lib.action.KEFU_RATE_AGENT",
				null, context, KFMainService.class);
		rateIntent.putExtra("workgroupname", workgroupName);
		// The agent JID is sent under "agentname", the same key ackMessageReceived uses for its
		// agent.
		rateIntent.putExtra("agentname", agentJid);
		rateIntent.putExtra("rate", rateString);
		
		KFMainService.sendToServiceHandler(rateIntent);
	}
	
	/**
	 * @description 获取tags
	 * @return 用户tags
	 */
	public static KFUserTagsEntity getTags(Context context){
		// Tags are read straight from the XmppTag instance for this context; the setters below
		// send Intents to the service instead.
		XmppTag xmppTag = XmppTag.getInstance(context);

		return xmppTag.getUserTags();
	}
	
	/**
	 * @description 设置tag用户昵称
	 * @param nickname
	 */
	public static void setTagNickname(String nickname, Context context){
		
		// Each tag setter sends exactly one field per Intent, so setting several tags means
		// several separate requests.
		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_NICKNAME",
				null, context, KFMainService.class);		
		intentSetTag.putExtra("nickname", nickname);		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置tag用户性别
	 * @param sex
	 */
	public static void setTagSex(String sex, Context context){
		
		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_SEX",
				null, context, KFMainService.class);
		
		intentSetTag.putExtra("sex", sex);
		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置tag用户语言
	 * @param language
	 */
	public static void setTagLanguage(String language, Context context){

		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE",
								null, context, KFMainService.class);
		intentSetTag.putExtra("language", language);
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置tag用户城市
	 * @param city
	 */
	public static void setTagCity(String city, Context context){

		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_CITY",
													null, context, KFMainService.class);
		intentSetTag.putExtra("city", city);
		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置tag用户省份
	 * @param province
	 */
	public static void setTagProvince(String province, Context context){

		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_PROVINCE",null, context, KFMainService.class);
		intentSetTag.putExtra("province", province);
		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置tag用户国家
	 * @param country
	 */
	public static void setTagCountry(String country, Context context){

		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_COUNTRY",
				null, context, KFMainService.class);
		intentSetTag.putExtra("country", country);
		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 设置自定义tag用户
	 * @param other
	 */
	public static void setTagOther(String other, Context context){

		Intent intentSetTag = new Intent("com.zaltetro.lib.action.SET_USER_TAG_OTHER",
									null, context, KFMainService.class);
		intentSetTag.putExtra("other", other);
		
		KFMainService.sendToServiceHandler(intentSetTag);
	}
	
	/**
	 * @description 登出，退出app登录
	 */
	public static void Logout(Context context){
		
		// 清除保存的用户名和密码
		KFSettingsManager.getSettingsManager(context).setUsername("");
		// Credentials are cleared before the disconnect request is sent, so hasUserOnceLogined
		// returns false as soon as Logout returns, without waiting for the service.
		KFSettingsManager.getSettingsManager(context).setPassword("");

		Intent logoutIntent = new Intent("com.zaltetro.lib.action.DISCONNECT", null, context, KFMainService.class);
		logoutIntent.setClass(context, KFMainService.class);
		context.startService(logoutIntent);
	}
}
