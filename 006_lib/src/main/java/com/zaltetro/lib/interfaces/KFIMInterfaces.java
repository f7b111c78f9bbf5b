package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.ui.entity.KFVCardEntity;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppAccountManager;
import com.zaltetro.lib.xmpp.XmppBuddies;
import com.zaltetro.lib.xmpp.XmppMsg;
import com.zaltetro.lib.xmpp.XmppVCard;

/**
 * Static entry points for account, messaging, presence and vCard operations. Most delegate to the
 * Xmpp classes or send an intent to KFMainService.
 */
public class KFIMInterfaces {
	
	/**
	 * 注册用户
	 * 
	 * @param username
	 * @param password
	 * @return 注册结果状态码
	 */
	public static int register(String username, String password){
		
		return XmppAccountManager.register(username, password);
		
	}
    
	/**
	 * 登录即时通讯服务器
	 * 
	 * @param username
	 * @param password
	 */
    public static void login(String username, String password, Context context){
    	
        // Credentials are saved before the CONNECT intent, so the service can read them when it
        // starts.
        KFSettingsManager.getSettingsManager(context).setUsername(username);
        KFSettingsManager.getSettingsManager(context).setPassword(password);

        Intent intent = new Intent("com.zaltetro.lib.action.CONNECT");
        intent.setClass(context, KFMainService.class);
        context.startService(intent);
        
    }
    
    /**
     * 即时通讯是否登录
     * 
     * @return
     * 		true - 已登录
     * 		false - 未登录
     */
    public static Boolean isLogin(){
    	
    	return XmppBuddies.isConnected();
    	
    }
    
    /**
     * 修改即时通讯服务器密码
     * 
     * @param newPassword
     * @return
     * 		true - 修改密码成功
     * 		false - 修改密码失败
     */
    public static Boolean changePassword(String newPassword){
    	
    	return XmppAccountManager.changePassword(newPassword);
    	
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
    		// to is a bare username, and the domain suffix is appended here. If to or type is
    		// null, that extra is left out.
    		intent.putExtra("to", to + KFTools.APP_AT_DOMAIN);
    	}
    	if(type!=null){
    		intent.putExtra("type", type);
    	}
    	intent.putExtra("xmppMsg", new XmppMsg(message));
    	// Handed straight to the service's handler rather than sent through startService.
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
	
		String username = KFSettingsManager.getSettingsManager(context).getUsername();
		KFNetworkUtils.UploadImageTask task = kfNetworkUtils.new UploadImageTask(
				context,
				username,
				to,
				"chat");

		// The upload runs as an AsyncTask, so this method returns before the picture is sent. The
		// message type is fixed to "chat".
		task.execute(pictureLocalPath);
		
	}
    
    /**
     * 发送声音消息，当前为空实现
     * 
     * @param voiceLocalPath
     * @param to
     * @param voiceLength
     * @param context
     */
    public static void sendVOiceMessage(String voiceLocalPath, String to,
			String voiceLength, Context context) {
	}
    
    /**
     * 指定的用户是否存在
     * 
     * @param user
     * @return
     * 		true - 存在
     * 		false - 不存在
     */
    public static Boolean isUserExist(String user){
    	
    	// Passes user unchanged, unlike getStatus and getPresenceState, which append the domain
    	// suffix.
    	return XmppBuddies.isUserExist(user);
    	
    }
    
    /**
     * 获取用户的即时状态消息
     * 
     * @param user
     * @return
     * 		status - 状态消息内容
     */
    public static String getStatus(String user){
    	
    	return XmppBuddies.retrieveStatusMessage(user + KFTools.APP_AT_DOMAIN);
    	
    }
    
    /**
     * 获取用户的即时状态
     * 
     * @param user
     * @return
     * 		状态码
     */
    public static int getPresenceState(String user){
    	
    	return XmppBuddies.retrieveState(user + KFTools.APP_AT_DOMAIN);
    	
    }
    
    /**
     * 获取本人的用户名片
     * 
     * @return
     * 		用户名片
     */
    public static KFVCardEntity getVCard(){
    	
    	return XmppVCard.getVCard();
    	
    }
    
    /**
     * 获取他人的用户名片
     * 
     * @return
     * 		用户名片
     */
    public static KFVCardEntity getVCardOf(String user){
    	
    	return XmppVCard.getOtherVCard(user);
    	
    }
    
    /**
     * 获取用户的昵称
     * 
     * @return
     * 		nickname - 用户名片中的昵称字段
     */
    public static String getNickname(){
    	
    	return XmppVCard.getNickname();
    	
    }
    
    /**
     * 获取他人的昵称
     * 
     * @return
     * 		nickname - 他人名片中的昵称字段
     */
    public static String getOtherNickname(String user){
    	
    	return XmppVCard.getOtherNickname(user);
    	
    }
    
    /**
     * 设置用户的昵称
     * 
     * @param nickname
     */
    public static void setNickname(String nickname){

    	XmppVCard.setNickname(nickname);
    	
    }
    
    
    public static void Logout(Context context)
    {
        Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT");
        intent.setClass(context, KFMainService.class);
        // stopService ends KFMainService, and the DISCONNECT action is not delivered to it as a
        // command.
        context.stopService(intent);
        
    }
}
