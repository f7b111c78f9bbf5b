/*
 * Static entry point to an Android customer-service chat library. Every public method does one of
 * three things: it reads local state from the settings manager, the message store or the XMPP
 * connection; it opens one of the library's screens with Intent extras; or it packs an action
 * string and extras into an Intent for KFMainService. Login, register, restart, leave-message and
 * logout Intents go through context.startService. Session, FAQ, robot, rating, tag and device
 * requests go through KFMainService.sendToServiceHandler instead. Most methods key a workgroup as
 * comID + "_" + workgroupName, but some take the workgroup name exactly as the caller gives it.
 * The static IS_LOGOUT flag is cleared by the login paths and set by Logout.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

/**
 * APIs
 *
 */
public class KFAPIs {

    /**
     * xmpp port
     *
     */
    public static int Port = 5222;

    /**
     * 是否退出登录
     */
    public static boolean IS_LOGOUT = false;

    /**
     * Public and mutable, so any caller can read it; of the methods shown, only enableDebugLogging
     * writes it.
     */
    public static boolean DEBUG = false;

    // 开发版本测试
    public static void enableDebugLogging(boolean enabled){ KFAPIs.DEBUG = enabled;}

    /**
     * 是否用户访问过客服
     * @param context
     * @return
     */
    public static Boolean hasUserOnceLogined(Context context){
        // The result is true only when the trimmed stored username has at least two characters.
        // For example, " a " trims to "a" (length 1) and gives false, while "ab" gives true.
        // Logout stores "", so after a logout this returns false.
        String username = KFSettingsManager.getSettingsManager(context).getUsername().trim();
        if(null!=username && username.length()>1){
            return true;
        }

        return false;
    }

    /**
     * 当服务器域名不能访问时，使用固定IP地址连接服务器
     *
     * @param enableIPFlag
     * @param context
     */
    public static void enableIPServerMode(Boolean enableIPFlag, Context context){
        // Both branches pass on the same value as the flag. A null Boolean argument throws
        // NullPointerException when the if unboxes it.
        if(enableIPFlag){
            KFSettingsManager.getSettingsManager(context).enableIPServerMode(true);
        }else{
            KFSettingsManager.getSettingsManager(context).enableIPServerMode(false);
        }
    }
    /**
     *
     * Get version
     *
     */
    public static String version(){
        // A fixed literal that reads no settings and no server state.
        return "4.4.0_2017-02-08";
    }

    public static Boolean isConnected()
    {
        // visitorLogin and loginWithUserID consult this and skip sending a login Intent when it
        // returns true.
        return XmppWorkgroup.isConnected();
    }

	/**
	 * 获取当前用户名
     * @param context
	 * @return
	 */
	public static String getUsername(Context context){
		// Reads from the same source as hasUserOnceLogined, so after Logout this returns an empty
		// string.
		return KFSettingsManager.getSettingsManager(context).getUsername().trim();
	}
	
    /**
    *
    *  对话界面是否处于激活状态
    *
    */
   public static Boolean isChatActivityActive()
   {
   	    // The chat screen counts as active exactly when KFChatActivity holds a non-null static
   	    // instance; no lifecycle state is checked here.
   	    return (null != KFChatActivity.getInstance());
   }


   /**
    * 设置是否显示通知
    * @param showNotification
    */
   public static void setIfShowNotification(String workgroupName, Boolean showNotification, Context context)
   {
       // The setting is stored per workgroup, and workgroupName is passed as given, without the
       // comID prefix used by the message methods.
       KFSettingsManager.getSettingsManager(context).setIfShowNotification(workgroupName, showNotification);
   }

   /**
    *
    *  获得未读消息数量
    */
   public static int getUnreadMessageCount(String comID, String workgroupName, Context context)
   {
       // The message store is keyed by the composed name, so comID "1001" and workgroup "sales"
       // look up "1001_sales". clearMessageRecords uses the same key, so both must build it the
       // same way.
       return (KFMessageHelper.getMessageHelper(context).getUnreadMsgCount(comID+ "_" + workgroupName));
   }

   /**
    *
    *
    * 反馈
    *
    * @param context
    * @param title
    * @param showMenu
    * @param showMessageCount
    */
   public static void feedBack(Context context, String comID, String workgroupName, String title, Boolean showMenu, int showMessageCount, String kefuAvatarURL, String userAvatarURL)
   {

       // Unlike the service requests, the chat screen gets comId and workgroup as two separate
       // extras. It gets no product, robot or mustrate extras, only the feedback flag set to true.
       Intent intent = new Intent(context, KFChatActivity.class);

       intent.putExtra("comId", comID);

       intent.putExtra("workgroup", workgroupName);

       intent.putExtra("title", title);

       intent.putExtra("menu", showMenu);

       intent.putExtra("count", showMessageCount);

       intent.putExtra("kefuavatarurl", kefuAvatarURL);

       intent.putExtra("useravatarurl", userAvatarURL);


       //设置标志代表此会话是反馈

       intent.putExtra("feedback", true);

       // The Intent carries no FLAG_ACTIVITY_NEW_TASK. Android requires that flag when starting an
       // activity from a non-Activity context, so the context passed here should be an Activity.
       context.startActivity(intent);
       // Title, count and menu are also copied into shared fields on the settings manager, next to
       // the extras. m_callBack is not touched here, so it keeps whatever startChat or startECChat
       // last stored.
       KFSettingsManager.getSettingsManager(context).m_chatWinTitleString = title;
       KFSettingsManager.getSettingsManager(context).m_initShowMessageCount = showMessageCount;
       KFSettingsManager.getSettingsManager(context).m_showMenu = showMenu;
   }

   /**
    *
    * 启动对话界面
    *
    * @param context
    * @param title
    * @param product
    * @param showMenu
    * @param showMessageCount
    */
    public static void startChat(Context context, String comID, String workgroupName, String title, String product, Boolean showMenu, int showMessageCount, String kefuAvatarURL, String userAvatarURL, Boolean defaultRobot, Boolean mustRateBoolean, KFCallBack callBack)
    {

        // Sends the same base extras as feedBack plus product, robot and mustrate, and marks the
        // session as not feedback. The order of the putExtra calls does not matter, since each key
        // is independent.
        Intent intent = new Intent(context, KFChatActivity.class);



        intent.putExtra("comId", comID);

        intent.putExtra("workgroup", workgroupName);

        intent.putExtra("title", title);

        intent.putExtra("product", product);

        intent.putExtra("menu", showMenu);

        intent.putExtra("count", showMessageCount);

        intent.putExtra("robot", defaultRobot);

        intent.putExtra("mustrate", mustRateBoolean);

        intent.putExtra("kefuavatarurl", kefuAvatarURL);

        intent.putExtra("useravatarurl", userAvatarURL);


        //设置标志代表此会话不是反馈

        intent.putExtra("feedback", false);



        // The callback and the window settings are written only after startActivity returns, using
        // the same settings-manager instance that feedBack writes to.
        context.startActivity(intent);

        // A single shared slot: each call replaces the callback from any earlier startChat or
        // startECChat call.
        KFSettingsManager.getSettingsManager(context).m_callBack = callBack;

        KFSettingsManager.getSettingsManager(context).m_chatWinTitleString = title;

        KFSettingsManager.getSettingsManager(context).m_initShowMessageCount = showMessageCount;

        KFSettingsManager.getSettingsManager(context).m_showMenu = showMenu;
    }

    /**
     * 启动电商版对话界面
     * @param context
     * @param comID
     * @param workgroupName
     * @param title
     * @param product
     * @param showMenu
     * @param showMessageCount
     * @param kefuAvatarURL
     * @param userAvatarURL
     * @param defaultRobot
     * @param showGoodsLayout
     * @param goodsImageViewURL
     * @param goodsTitleDetail
     * @param goodsPrice
     * @param goodsWeburl
     * @param goodsCallbackID
     * @param mustRateBoolean
     * @param callBack
     */
    public static void startECChat(Context context, String comID, String workgroupName, String title, String product, Boolean showMenu, int showMessageCount, String kefuAvatarURL, String userAvatarURL, Boolean defaultRobot, Boolean showGoodsLayout, String goodsImageViewURL, String goodsTitleDetail, String goodsPrice, String goodsWeburl, String goodsCallbackID, Boolean mustRateBoolean, KFCallBack callBack)
    {

        // Sends the same extras as startChat, plus six goods extras (layout flag, image URL, title
        // detail, price, web URL, callback id). All goods values are passed as strings, so the
        // price is not parsed here.
        Intent intent = new Intent(context, KFChatActivity.class);



        intent.putExtra("comId", comID);

        intent.putExtra("workgroup", workgroupName);

        intent.putExtra("title", title);

        intent.putExtra("product", product);

        intent.putExtra("menu", showMenu);

        intent.putExtra("count", showMessageCount);

        intent.putExtra("robot", defaultRobot);

        intent.putExtra("mustrate", mustRateBoolean);

        //设置标志代表此会话不是反馈

        intent.putExtra("feedback", false);


        //电商相关变量
        //设置商品Layout是否显示
        intent.putExtra("showgoodslayout", showGoodsLayout);

        //商品图片
        intent.putExtra("goodsimageviewurl", goodsImageViewURL);

        //商品详情
        intent.putExtra("goodstitledetail", goodsTitleDetail);

        //价格
        intent.putExtra("goodsprice", goodsPrice);

        //商品链接
        intent.putExtra("goodsweburl", goodsWeburl);

        //回调ID
        intent.putExtra("goodscallbackid", goodsCallbackID);



        intent.putExtra("kefuavatarurl", kefuAvatarURL);

        intent.putExtra("useravatarurl", userAvatarURL);




        // The same rule as the other launchers applies: without FLAG_ACTIVITY_NEW_TASK, the
        // context should be an Activity.
        context.startActivity(intent);

        // The callback, title, count and menu fields are overwritten in the same way as in
        // startChat, so the most recent launch decides the shared values.
        KFSettingsManager.getSettingsManager(context).m_callBack = callBack;

        KFSettingsManager.getSettingsManager(context).m_chatWinTitleString = title;

        KFSettingsManager.getSettingsManager(context).m_initShowMessageCount = showMessageCount;

        KFSettingsManager.getSettingsManager(context).m_showMenu = showMenu;
    }


   /**
    *
    *  留言发送
    *
    * @param context
    * @param mobile
    * @param content
    * @param reply
    */
   public static void leaveMessage(Context context, String comID, String workgroupName, String mobile, String content, String reply)
   {
       // The constructor already names KFMainService as the target component, and setClass below
       // sets the same class again.
       Intent intent = new Intent("com.zaltetro.lib.action.LEAVE_MESSAGE", null, context, com.zaltetro.lib.service.KFMainService.class);
       // The service receives the composed key, for example "1001_sales", under "workgroupname".
       // startLeaveMessage, by contrast, sends the bare workgroup name under that same extra name.
       intent.putExtra("workgroupname", comID+ "_" + workgroupName);
       intent.putExtra("mobile", mobile);
       intent.putExtra("content", content);
       intent.putExtra("reply", reply);
       intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
       // Delivered with startService, which lets Android create KFMainService if it is not already
       // running.
       context.startService(intent);
   }

   /**
    *
    *  进入客服中心
    *
    * @param context
    * @param workgroupName
    */
    public static void kefuCenter(Context context, String comID, String workgroupName)
    {
        // The customer-center screen receives the composed comID_workgroup key, not separate comId
        // and workgroup extras as the chat screens do.
        Intent intent = new Intent(context, KFCenterActivity.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupName);
        context.startActivity(intent);
    }


   /**
    *
    *  进入留言界面
    *
    * @param context
    * @param workgroupName
    */
   public static void startLeaveMessage(Context context, String comID, String workgroupName)
   {
       // Here "workgroupname" holds the bare workgroup name and comId travels as its own extra.
       // This is the opposite of kefuCenter and leaveMessage, which put the composed key under the
       // same extra name.
       Intent intent = new Intent(context, KFLeaveMessageActivity.class);
       intent.putExtra("comId", comID);
       intent.putExtra("workgroupname", workgroupName);
       context.startActivity(intent);
   }

   /**
    *
    * 调用此函数显示云知识库界面
    *
    * @param context
    * @param workgroupName
    */
    public static void showFAQ(Context context, String comID, String workgroupName)
    {
        // Uses the same two-extra layout as startLeaveMessage: comId separate, workgroupname bare.
        Intent intent = new Intent(context, KFFAQActivity.class);
        intent.putExtra("comId", comID);
        intent.putExtra("workgroupname", workgroupName);
        context.startActivity(intent);
    }

   public static void enableDebugMode(Context context, Boolean enableDebug)
   {
   }



    /**
    * 使用Openudid(设备ID)登录
    *
    * @param context
    */
    public static void visitorLogin(Context context)
    {
    	// The flag is cleared before the connection check, so IS_LOGOUT becomes false even when
    	// the early return below sends nothing.
    	KFAPIs.IS_LOGOUT = false;
    	
    	// While already connected, no login Intent is sent, which means repeated calls do not
    	// start duplicate logins.
    	if(KFAPIs.isConnected())
    		return;
    	
	    Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID", null, context, com.zaltetro.lib.service.KFMainService.class);
	    intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
	    context.startService(intent);
    }

    /**
    * 重启服务
    *
    * @param context
    */
   public static void restartService(Context context)
   {
       KFAPIs.IS_LOGOUT = false;
       
       // Sends the same device-id login action as visitorLogin, but without the isConnected check,
       // so it reaches the service even while a connection exists.
       Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
       context.startService(intent);
   }

    /**
     * Follows the same clear-flag-then-check-connection sequence as visitorLogin, and also passes
     * the given username to the service.
     */
    public static void loginWithUserID(String username, Context context)
    {
    	KFAPIs.IS_LOGOUT = false;
    	
    	if(KFAPIs.isConnected())
    		return;
    	
	    Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID", null, context, com.zaltetro.lib.service.KFMainService.class);
	    intent.putExtra("username", username);
	    intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
	    context.startService(intent);
    }

   /**
    *
    *  注册帐号
    *
    * @param context
    * @param username
    * @param password
    */
   public static void registerWithUsernameAndPassword(String username, String password, Context context)
   {
       // Unlike the login methods, registration neither changes IS_LOGOUT nor checks the
       // connection; it only forwards both credentials.
       Intent intent = new Intent("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("username", username);
       intent.putExtra("password",password);
       intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
       context.startService(intent);
   }

   /**
    *
    *  使用用户名密码登录
    *
    * @param context
    * @param username
    * @param password
    */
   public static void loginWithUsernameAndPassword(String username, String password, Context context)
   {
	   // Clears the logout flag and then always sends the request, with no isConnected check,
	   // unlike visitorLogin and loginWithUserID.
	   KFAPIs.IS_LOGOUT = false;
	   
       Intent intent = new Intent("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("username", username);
       intent.putExtra("password",password);
       intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
       context.startService(intent);
   }

   /**
    * 清空客服聊天及留言记录
    *
    * @param context
    */
   public static void clearMessageRecords(String comID, String workgroupName, Context context)
   {
       // Deletes by the same comID_workgroup key that getUnreadMessageCount counts by, so the
       // unread count for that key is read from an emptied store afterwards.
       KFMessageHelper.getMessageHelper(context).clearAllMessagesWithWorkgroup(comID+ "_" + workgroupName);
   }

   /**
    *
    *  检查客服是否在线
    *
    * @param workgroupName
    * @param context
    */
  public static void checkKeFuIsOnlineAsync(String comID,  String workgroupName, Context context)
  {
	  // Returns nothing: the check is handed to the service handler, and the caller learns the
	  // result only from whatever the service does with it.
	  Intent intent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE", null, context, com.zaltetro.lib.service.KFMainService.class);
      intent.putExtra("workgroupname", comID + "_" +workgroupName);
      KFMainService.sendToServiceHandler(intent);
  }
  
	     

    /**
    *
    *
    *  获取工作组FAQ信息
    *
    * @param workgroupname
    * @param context
    */
    public static void queryFAQ(String comID, String workgroupname, Context context)
    {
        // The FAQ lookup for a workgroup uses the composed key, the same way the session and robot
        // requests below do.
        Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupname);
        KFMainService.sendToServiceHandler(intent);

    }



   public static void queryFAQItems(String sectionID, Context context)
   {
       // Items are requested by section id alone, with no workgroup or comID attached.
       Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("sectionid", sectionID);
       KFMainService.sendToServiceHandler(intent);
   }


    /**
    *
    *  请求排队导航
    *
    * @param workgroupName
    * @param context
    */
    public static void requestMenu(String comID, String workgroupName, Context context)
    {
        // Only the composed workgroup key is sent; no user or session data is attached.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_QUERY_MENU", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupName);
        KFMainService.sendToServiceHandler(intent);
    }

    
  
   
    /**
    *
    *  进入工作组的会话
    *
    * @param workgroupName
    * @param context
    */
    public static void joinChatSession(String comID, String  workgroupName, String  nickname, Context context)
    {

        // The nickname travels with the composed workgroup key, so the service gets both in a
        // single Intent.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" +workgroupName);
        intent.putExtra("nickname",nickname);
        KFMainService.sendToServiceHandler(intent);

    }

   /**
    * 机器人加入会话
    * @param workgroupName
    * @param context
    */
   public static void robotJoinChat(String comID, String workgroupName, Context context)
   {
       // Follows the same single-extra pattern as requestMenu, using a different action string.
       Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT", null, context,com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("workgroupname",comID+ "_" + workgroupName);
       KFMainService.sendToServiceHandler(intent);
   }


   /**
    * 根据问题ID查询答案
    *
    * @param workgroupname
    * @param questionid
    * @param context
    */
   public static void robotQueryAnswer(String comID, String workgroupname, String questionid, Context context) {
       // The question id is sent as given, next to the composed workgroup key.
       Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("workgroupname", comID+ "_" + workgroupname);
       intent.putExtra("questionid", questionid);
       KFMainService.sendToServiceHandler(intent);
   }


   /**
    * Same as robotQueryAnswer, except that the user's free text goes under "msg" instead of an id
    * under "questionid".
    */
   public static void robotQueryAnswerBymsg(String comID, String workgroupname, String msg, Context context) {
       Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.putExtra("workgroupname", comID+ "_" + workgroupname);
       intent.putExtra("msg", msg);
       KFMainService.sendToServiceHandler(intent);

   }

    /**
     * 点击评价机器人回复
     *
     * @param workgroupname
     * @param msgid
     * @param rate
     * @param context
     */
    public static void robotRateAnswer(String workgroupname, String msgid, String rate, Context context) {
        // The workgroup name is sent without the comID prefix, and the message id is stored under
        // the extra key "questionid". The caller must therefore supply whatever workgroup form the
        // service expects.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("questionid", msgid);
        intent.putExtra("rate", rate);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     *  
     *  确认消息收到消息
     *  
     * @param workgroupname
     * @param agentname
     * @param msgpacketid
     * @param context
     */
   public static void ackMessageReceived(String workgroupname, String agentname, String msgpacketid, Context context)
    {

        // None of the three identifiers is prefixed or checked; they reach the service exactly as
        // passed in.
        Intent intent = new Intent("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("agentname", agentname);
        intent.putExtra("msgpacketid", msgpacketid);
        KFMainService.sendToServiceHandler(intent);

    }

    
	  /**
     *
     *  用户主动离开会话
     *
     * @param workgroupName
     */
    public static void leaveChatSession(String comID, String workgroupName, String sessionID, String thread,Context context)
    {

        // The session id is sent under the extra key "nickname", together with the thread and the
        // composed workgroup key.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupName);
        intent.putExtra("nickname", sessionID);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);

    }

 /**
    * 关闭用户会话
    *
    * @param workgroupName
    * @param sessionID
    * @param thread
    * @param context
    */
    public static void closeChatSession(String comID, String workgroupName, String sessionID, String thread, Context context)
    {

        // Builds the same extras as leaveChatSession, including the session id under "nickname";
        // only the action string differs.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupName);
        intent.putExtra("nickname", sessionID);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);

    }

    /**
    *
    *  评价聊天对象
    *
    * @param workgroupname
    * @param agentname
    * @param rate
    */
    public static void rateAgent(String comID, String workgroupname, String agentname, String rate, String comment, Context context)
    {

        // Rate and comment are both plain strings, so any score format is decided by the receiver,
        // not here.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_RATE_AGENT", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupname);
        intent.putExtra("agentname", agentname);
        intent.putExtra("rate", rate);
        intent.putExtra("comment", comment);
        KFMainService.sendToServiceHandler(intent);
    }

    
    /**
     * 
     * AGENT5 评价座席
     * 
     * 	
     * @param comID
     * @param workgroupname
     * @param sessionid
     * @param visitorName        存AGENT5的客户名字
     * @param agentName			      存AGENT5的座席名字
     * @param scoreLevel
     * @param scoreComment
     * @param context
     */
    public static void rateAgent5(String comID, String workgroupname, String sessionid, String visitorName, String agentName, String scoreLevel, String scoreComment, Context context)
    {

        // The visitor name goes under "nickname" and the score level under "rate", reusing the
        // keys from the other rating and session requests. The session id gets its own "sessionid"
        // extra.
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_RATE_AGENT5", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", comID+ "_" + workgroupname);
        intent.putExtra("sessionid", sessionid);
        intent.putExtra("nickname", visitorName);
        intent.putExtra("agentname", agentName);
        intent.putExtra("rate", scoreLevel);
        intent.putExtra("comment", scoreComment);
        KFMainService.sendToServiceHandler(intent);
    }
    
    public static void msgPreKnowBack(String workgroupname, String agentjid, String content, Context context)
    {
        // Workgroup name, agent jid and content are all forwarded unchanged, without the comID
        // prefix.
        Intent intent = new Intent("com.zaltetro.lib.action.MSG_PRE_KNOWBACK", null, context, com.zaltetro.lib.service.KFMainService.class);
        intent.putExtra("workgroupname", workgroupname);
        intent.putExtra("agentjid", agentjid);
        intent.putExtra("content",content);
        KFMainService.sendToServiceHandler(intent);
    }
   
    /**
    *
    *  获取用户的标签信息
    *
    * @param context
    * @return
    */
    public static KFUserTagsEntity getTags(Context context)
    {
        // The only tag method that returns data. It reads synchronously from the XmppTag
        // singleton, while every setter below only queues a request.
        return XmppTag.getInstance(context).getUserTags();
    }

    /**
    *
    *  设置用户标签-昵称
    *
    * @param nickname
    * @param context
    */
    public static void setTagNickname(String nickname, Context context)
    {
	      // Each tag setter sends one action with one extra named after the field; for example,
	      // setTagNickname("Tom") sends SET_USER_TAG_NICKNAME with nickname "Tom".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_NICKNAME", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("nickname",nickname);
	      KFMainService.sendToServiceHandler(intent);
    }

    public static void setTagSex(String userSex, Context context)
    {

	      // The value is sent under the extra key "sex", whatever string the caller passes.
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_SEX", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("sex",userSex);
	      KFMainService.sendToServiceHandler(intent);
    }
	  	    

   /**
    * 设置标签-语言
    *
    * @param language
    * @param context
    */
    public static void setTagLanguage(String language, Context context)
    {
	      // The language value is sent unchanged under "language".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("language",language);
	      KFMainService.sendToServiceHandler(intent);
    }

    public static void setTagCity(String userCity, Context context)
    {
	      // The city value is sent unchanged under "city".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_CITY", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("city",userCity);
	      KFMainService.sendToServiceHandler(intent);
    }

    
    public static void setTagProvince(String province, Context context)
    {

	      // The province value is sent unchanged under "province".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_PROVINCE", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("province",province);
	      KFMainService.sendToServiceHandler(intent);
    }
	  	  
    public static void setTagCountry(String country, Context context)
    {

	      // The country value is sent unchanged under "country".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_COUNTRY", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("country",country);
	      KFMainService.sendToServiceHandler(intent);
    }

    public static void setTagOther(String other, Context context)
    {

	      // A free-form value sent under "other".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_OTHER", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("other",other);
	      KFMainService.sendToServiceHandler(intent);
    }


    public static void setTagMobile(String mobile, Context context)
    {

	      // The mobile number is sent as a string, not validated, under "mobile".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_MOBILE", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("mobile",mobile);
	      KFMainService.sendToServiceHandler(intent);
    }

    public static void setTagQQ(String qq, Context context)
    {

	      // The value is sent unchanged under "qq".
	      Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_QQ", null, context, com.zaltetro.lib.service.KFMainService.class);
	      intent.putExtra("qq",qq);
	      KFMainService.sendToServiceHandler(intent);
    }

    public static void setTagEmail(String email, Context context)
    {

		  // The address is sent unvalidated under "email".
		  Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_EMAIL", null, context, com.zaltetro.lib.service.KFMainService.class);
		  intent.putExtra("email",email);
		  KFMainService.sendToServiceHandler(intent);
    }

    public static void updateDeviceInfo(Context context)
    {

        // Carries only the action string; whatever device data is sent is gathered on the service
        // side.
        Intent intent = new Intent("com.zaltetro.lib.action.UPDATE_DEVICE_INFO", null, context, com.zaltetro.lib.service.KFMainService.class);
        KFMainService.sendToServiceHandler(intent);
    }

   public static void updateUserLoginTime(Context context)
   {

       // Like updateDeviceInfo, this sends no extras, so no timestamp is created here.
       Intent intent = new Intent("com.zaltetro.lib.action.UPDATE_USER_LOGINTIME", null, context, com.zaltetro.lib.service.KFMainService.class);
       KFMainService.sendToServiceHandler(intent);
   }

   /**
    * 登出
    * @param context
    */
   public static void Logout(Context context)
   {
       //清空用户名密码
       KFAPIs.IS_LOGOUT=true;
       // Clearing the stored credentials before the disconnect request means hasUserOnceLogined
       // returns false and getUsername returns "" from this point on.
       KFSettingsManager.getSettingsManager(context).setUsername("");
       KFSettingsManager.getSettingsManager(context).setPassword("");

       // Disconnect goes through startService, like the login paths, rather than through the
       // service handler.
       Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT", null, context, com.zaltetro.lib.service.KFMainService.class);
       intent.setClass(context, com.zaltetro.lib.service.KFMainService.class);
       context.startService(intent);
   }

}
