package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppAccountManager;
import com.zaltetro.lib.xmpp.XmppMsg;

/**
 * Static facade. Apart from register, every method only packs its arguments into an Intent for
 * KFMainService and returns nothing to the caller.
 */
public class KFIMInterfaces {
	
	
	/********************************** IM **************************************/
	
	/**
	 * 注册XMPP账号
	 * @param username 
	 * @param password
	 * @return
	 */
	public static int register(String username, String password)
	{
		// The only call in this class whose result comes back directly to the caller.
		return XmppAccountManager.register(username, password );
	}
	
	/**
	 * IM登录
	 * @param username
	 * @param password
	 * @param context
	 */
	public static void login(String username, String password, Context context){
		
		// as the KFAPIs logins: the keep-alive may sign in again
		KFAPIs.IS_LOGOUT = false;
        // Credentials are saved before the service is started, so they are already in settings
        // when the CONNECT Intent arrives.
        KFSettingsManager.getSettingsManager(context).setUsername(username);
        KFSettingsManager.getSettingsManager(context).setPassword(password);
        
    	// login and Logout use startService, which creates KFMainService if it is not running; the
    	// other methods hand their Intent to sendToServiceHandler instead.
    	final Intent intent = new Intent("com.zaltetro.lib.action.CONNECT", null, context, KFMainService.class);
    	context.startService(intent);
    	
	}
	
	/**
	 * 发送消息
	 * @param message			消息内容
	 * @param toUserName		对方用户名
	 * @param chatType			消息类型（IM还是客服“service”）
	 * @param context			
	 */
    public static void sendTextMessage(String message, String toUserName, String chatType, Context context) {

        Intent intent = new Intent("com.zaltetro.lib.action.SEND");
        intent.setClass(context, KFMainService.class); 
        // A null toUserName leaves "to" unset. Otherwise KFTools.DOMAIN is appended, so pass the
        // bare username; a name that already carries the domain would get it twice.
        if (toUserName != null)
            intent.putExtra("to", toUserName + KFTools.DOMAIN);
        
        // A null chatType leaves "type" unset; the doc above names "service" for customer-service
        // chat.
        if (chatType != null) 
        	intent.putExtra("type", chatType);
        
        // XmppMsg is put into the Intent as an extra, so it has to stay a type that putExtra
        // accepts.
        XmppMsg xmppMsg = new XmppMsg(message);

        intent.putExtra("xmppMsg", xmppMsg);

        KFMainService.sendToServiceHandler(intent);
    }
	
	/**
	 * 根据username添加好友
	 * @param friendName		好友username
	 * @param nickname			昵称
	 * @param context
	 */
	public static void addFriend(String friendName, String nickname, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.ADD_FRIEND", null, context, KFMainService.class);
    	intent.putExtra("friendname", friendName);
    	intent.putExtra("nickname", nickname);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 删除好友
	 * @param friendName		好友username
	 * @param context
	 */
	public static void removeFriend(String friendName, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.REMOVE_FRIEND", null, context, KFMainService.class);
    	intent.putExtra("friendname", friendName);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 判断username是否为自己的好友
	 * @param friendName		好友username
	 * @param context
	 */
	public static void isFollowed(String friendName, Context context){
		
    	// The answer is not returned from this method; the caller only queues the request.
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.IS_FOLLOWED", null, context, KFMainService.class);
    	intent.putExtra("friendname", friendName);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	/**
	 * 获取自己VCard指定属性值
	 * @param key
	 * @param context
	 */
	public static void getVCardField(String key, Context context){
		
    	// Like the other getters here, this returns nothing; the value is not available from this
    	// call.
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.GET_VCARD_FIELD", null, context, KFMainService.class);
    	intent.putExtra("key", key);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 获取指定用户的VCard指定属性值
	 * @param username
	 * @param key
	 * @param context
	 */
	public static void getFriendVCardField(String username, String key, Context context){
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.GET_FRIEND_VCARD_FIELD", null, context, KFMainService.class);
    	intent.putExtra("username", username);
    	intent.putExtra("key", key);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 获取自己头像
	 * @param context
	 */
	public static void getHeadImage(Context context) {
		
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.GET_HEAD_IMAGE", null, context, KFMainService.class);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 获取指定用户头像
	 * @param username
	 * @param context
	 */
	public static void getFriendHeadImage(String username, Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.GET_FRIEND_HEAD_IMAGE", null, context, KFMainService.class);
    	intent.putExtra("username", username);
    	KFMainService.sendToServiceHandler(intent);
    	
	}
	
	/**
	 * 设置自己VCard指定属性值
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void setVCardField(String key, String value, Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.SET_VCARD_FIELD", null, context, KFMainService.class);
    	intent.putExtra("key", key);
    	intent.putExtra("value", value);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * 修改自己头像（需要先选择图片）
	 * @param path
	 * @param context
	 */
	public static void setHeadImage(String path, Context context) {

    	// The path is passed on unchanged; the doc above requires the image to be chosen first.
    	final Intent intent = new Intent("com.zaltetro.lib.action.im.SET_HEAD_IMAGE", null, context, KFMainService.class);
    	intent.putExtra("path", path);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * 获取自己好友列表
	 * @param context
	 */
	public static void getFriends(Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.GET_FRIENDS", null, context, KFMainService.class);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * 屏蔽指定用户
	 * @param username
	 * @param context
	 */
	public static void blockUser(String username, Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.BLOCK_USER", null, context, KFMainService.class);
    	intent.putExtra("username", username);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * 去除屏蔽指定用户
	 * @param username
	 * @param context
	 */
	public static void unblockUser(String username, Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.UN_BLOCK_USER", null, context, KFMainService.class);
    	intent.putExtra("username", username);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * 查看指定user是否被自己屏蔽
	 * @param username
	 * @param context
	 */
	public static void isBlocked(String username, Context context) {

    	final Intent intent = new Intent("com.zaltetro.lib.action.im.IS_BLOCKED", null, context, KFMainService.class);
    	intent.putExtra("username", username);
    	KFMainService.sendToServiceHandler(intent);

	}
	
	/**
	 * IM退出登录
	 * @param context
	 */
	public static void Logout(Context context){

    	// Same DISCONNECT action as KFInterfaces.Logout, so both end in the same service action;
    	// as KFAPIs.Logout, the keep-alive does not sign in again until the next login.
    	KFAPIs.IS_LOGOUT = true;
    	final Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT", null, context, KFMainService.class);
    	context.startService(intent);
    	
	}
	
	/********************************** IM End **************************************/

}
