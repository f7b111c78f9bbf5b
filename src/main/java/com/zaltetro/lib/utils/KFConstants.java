/*
 * Holds the SDK's shared strings and numbers: server endpoints, XML namespaces for XMPP
 * extensions, Intent action names, preference keys, file and message type tags, and download and
 * countdown settings. Each endpoint URL is joined to its base once, when the class is initialised,
 * so reassigning a non-final base later leaves URLs already built from it unchanged. APP_PORT
 * copies KFAPIs.Port at that same moment. The action strings travel as Intent actions; KFTools
 * builds intents with several of them and hands those intents to
 * KFMainService.sendToServiceHandler.
 */
package com.zaltetro.lib.utils;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * ZalteTro SDK 常量
 */
public class KFConstants {
	
	//APP 应用名称
	public static String APP_NAME = "android_kefu_sdk";
	
	//XMPP登录固定资源名称
	public static String RESOURCE = "android_kefu_sdk";
	
	//机器人名称的存储键
	public static String ZALTETRO_ROBOT_NAME = "zaltetro_robot_name";
	
	//AppKeFu服务端口
	public static int APP_PORT = KFAPIs.Port;
	
	//上传基础URL
	public static String UPLOAD_BASEURL = "http://upload.support-desk.example/api/uploadoss/";
	
	//发送图片URL
	public static String UPLOAD_IMAGE = UPLOAD_BASEURL + "uploadAndroidImage.php";
	
	//发送语音URL
	public static String UPLOAD_VOICE = UPLOAD_BASEURL + "uploadAndroidVoice.php";
	
	//RESTAPI URL
	public static String RESTAPI_BASEURL = "http://restapi.support-desk.example/api/apis/";
	
	//Device Info API URL
	public static String RESTAPI_DEVICEINFO = RESTAPI_BASEURL + "updateAndroidDeviceInfo.php";
	
	//Update Tag Nickname API URL
	public static String RESTAPI_UPDATENICKNAME = RESTAPI_BASEURL + "updateTagNickname.php";
	
	//Update Tag Sex API URL
	public static String RESTAPI_UPDATESEX = RESTAPI_BASEURL + "updateTagSex.php";
	
	//Update Tag City API URL
	public static String RESTAPI_UPDATECITY = RESTAPI_BASEURL + "updateTagCity.php";
	
	//Update Tag Language API URL
	public static String RESTAPI_UPDATELANGUAGE = RESTAPI_BASEURL + "updateTagLanguage.php";
	
	//Update Tag Province API URL
	public static String RESTAPI_UPDATEPROVINCE = RESTAPI_BASEURL + "updateTagProvince.php";
	
	//Update Tag Country API URL
	public static String RESTAPI_UPDATECOUNTRY = RESTAPI_BASEURL + "updateTagCountry.php";
	
	//Update Tag Other API URL
	public static String RESTAPI_UPDATEOTHER = RESTAPI_BASEURL + "updateTagOther.php";
	
	//更新最后登录时间 API URL
	public static String RESTAPI_UPDATELOGINTIME = RESTAPI_BASEURL + "updateLoginTime.php";
	
	//workgroup xmlns
	public static String ZALTETRO_WORKGROUP_NAMESPACE = "http://jabber.org/protocol/workgroup";
	
	//validate xmlns
	public static String ZALTETRO_VALIATE_NAMESPACE = "http://jabber.org/protocol/validate";
	
	//FAQ xmlns
	public static String ZALTETRO_FAQ_NAMESPACE = "http://jabber.org/protocol/faq";
	
	//Menu xmlns
	public static String ZALTETRO_MENU_NAMESPACE = "http://jabber.org/protocol/menu";
	
	//Tag xmlns
	public static String ZALTETRO_TAG_NAMESPACE = "http://jabber.org/protocol/tag";
	
	//Robot xmlns
	public static String ZALTETRO_ROBOT_NAMESPACE = "http://jabber.org/protocol/robot";
	
	/**
	 * Like the namespaces above, this field is public and not final, so an assignment at runtime
	 * replaces the value for every later reader, while the action strings below are final and
	 * cannot change.
	 */
	public static String ZALTETRO_EXTINFO_NAMESPACE = "http://jabber.org/protocol/extinfo";//扩展消息
	
	/**
	 * Intent actions are compared as whole strings, so each value below must stay distinct; two
	 * constants sharing one value could not be told apart by a receiver.
	 */
	public final static String ACTION_CONNECT = "com.zaltetro.lib.action.CONNECT";
	public final static String ACTION_DISCONNECT = "com.zaltetro.lib.action.DISCONNECT";
	public final static String ACTION_TOGGLE = "com.zaltetro.lib.action.TOGGLE";
	/**
	 * KFTools.sendMessage builds an intent with this action, puts workgroupname, body and
	 * agentname (and, in its longer overload, msgpacketid, sessionid and type), then passes it to
	 * KFMainService.sendToServiceHandler instead of starting the service.
	 */
	public final static String ACTION_SEND_WORKGROUP_MESSAGE = "com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE";
	public final static String ACTION_BROADCAST_STATUS = "com.zaltetro.lib.action.BROADCAST_STATUS";
	public final static String ACTION_NETWORK_STATUS_CHANGED = "com.zaltetro.lib.action.NETWORK_STATUS_CHANGED";
	
	/**
	 * KFTools.startSvcXMPPMsg sends this action to the service handler with body, voiceurl and
	 * from extras.
	 */
	public final static String ACTION_XMPP_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";
	public final static String ACTION_XMPP_CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
	public final static String ACTION_XMPP_REGISTER_RESULT = "com.zaltetro.lib.action.XMPP.REGISTER_RESULT";
	public final static String ACTION_XMPP_WORKGROUP_QUEUESTATUS_RECEIVED = "com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED";
	public final static String ACTION_XMPP_WORKGROUP_REQUEST_RATE = "com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE";
	/**
	 * The name is spelled ACTION_XMPPP_ while the value uses the same .XMPP. segment as its
	 * neighbours, so code must use the name exactly as written here.
	 */
	public final static String ACTION_XMPPP_WORKGROUP_NO_AGENT_AVAILABLE = "com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE";
	public final static String ACTION_XMPP_WORKGROUP_ONLINESTATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";
	
	//人工客服
	public final static String ACTION_XMPP_FAQ_SECTION_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_RECEIVED";
	/**
	 * Although these names begin with ACTION_XMPP_, the values from here through the retract
	 * action have no .XMPP. segment, so matching depends on the value and not on the name prefix.
	 */
	public final static String ACTION_XMPP_FAQ_SECTION_ITEMS_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED";
	/**
	 * KEFU_JOIN_CHAT_SESSION and KEFU_JOIN_CHAT_SESSION_RESPONSE are different strings, so the
	 * join request below and its response never match each other.
	 */
	public final static String ACTION_XMPP_WORKGROUP_ACCEPT_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION";
	public final static String ACTION_XMPP_WORKGROUP_JOIN_CHAT_SESSION_RESPONSE = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE";
	public final static String ACTION_XMPP_WORKGROUP_MESSAGE_ACK = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK";
	public final static String ACTION_XMPP_WORKGROUP_TRANSFERCHAT_AGENTINFO = "com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO";
	public final static String ACTION_XMPP_WORKGROUP_CLOSE_SESSION = "com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION";
	public final static String ACTION_XMPP_WORKGROUP_AGENT_QUIT = "com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT";
	public final static String ACTION_XMPP_WORKGROUP_AGENT_OFFLINE = "com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE";
	public final static String ACTION_XMPP_WORKGROUP_REQUEST_MENU = "com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU";
	/**
	 * KFTools.startSendingVoicePicture sends this action to the service handler with title,
	 * content and to extras.
	 */
	public final static String ACTION_SENDING_VOICE_PICTURE = "com.zaltetro.lib.action.SEND.VOICE_PICTURE";//多媒体发送， 图片or语音
	
	public final static String ACTION_XMPP_WORKGROUP_MESSAGE_RETRACT = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_RETRACT";
	
	/**
	 * Three of these four login and register values carry a .kefu. segment, but the
	 * username-and-password login value does not.
	 */
	public final static String ACTION_KEFU_LOGIN_WITH_OPENUDID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID";
	public final static String ACTION_KEFU_LOGIN_WITH_USERID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID";
	public final static String ACTION_KEFU_REGISTER_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD";
	public final static String ACTION_KEFU_LOGIN_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD";
	public final static String ACTION_KEFU_CHECK_KEFU_IS_ONLINE = "com.zaltetro.lib.action.kefu.CHECK_ONLINE";
	public final static String ACTION_KEFU_QUERY_FAQ = "com.zaltetro.lib.action.kefu.QUERY_FAQ";
	public final static String ACTION_KEFU_QUERY_FAQ_ITEMS = "com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS";
	public final static String ACTION_KEFU_JOIN_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION";
	public final static String ACTION_KEFU_ACK_MESSAGE_RECEIVED = "com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED";//客服接收消息ack通知
	public final static String ACTION_KEFU_CLOSE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION";
	public final static String ACTION_KEFU_LEAVE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION";
	public final static String ACTION_KEFU_QUERY_MENU = "com.zaltetro.lib.action.KEFU_QUERY_MENU";
	public final static String ACTION_KEFU_RATE_AGENT = "com.zaltetro.lib.action.KEFU_RATE_AGENT";
	/**
	 * This is a separate action from ACTION_KEFU_RATE_AGENT with its own value, so handling one
	 * does not handle the other.
	 */
	public final static String ACTION_KEFU_RATE_AGENT5 = "com.zaltetro.lib.action.KEFU_RATE_AGENT5";
	/**
	 * Nickname, sex, language, city, province, country and other each share a name with one of the
	 * RESTAPI_UPDATE URLs above.
	 */
	public final static String ACTION_KEFU_SET_USER_TAG_NICKNAME = "com.zaltetro.lib.action.SET_USER_TAG_NICKNAME";
	public final static String ACTION_KEFU_SET_USER_TAG_SEX = "com.zaltetro.lib.action.SET_USER_TAG_SEX";
	public final static String ACTION_KEFU_SET_USER_TAG_LANGUAGE = "com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE";//设置语言
	public final static String ACTION_KEFU_SET_USER_TAG_CITY = "com.zaltetro.lib.action.SET_USER_TAG_CITY";//设置城市
	public final static String ACTION_KEFU_SET_USER_TAG_PROVINCE = "com.zaltetro.lib.action.SET_USER_TAG_PROVINCE";//设置省份
	public final static String ACTION_KEFU_SET_USER_TAG_COUNTRY = "com.zaltetro.lib.action.SET_USER_TAG_COUNTRY";
	public final static String ACTION_KEFU_SET_USER_TAG_OTHER = "com.zaltetro.lib.action.SET_USER_TAG_OTHER";//设置其它
	public final static String ACTION_KEFU_SET_USER_TAG_MOBILE = "com.zaltetro.lib.action.SET_USER_TAG_MOBILE";//设置移动电话
	public final static String ACTION_KEFU_SET_USER_TAG_QQ = "com.zaltetro.lib.action.SET_USER_TAG_QQ";//设置QQ
	public final static String ACTION_KEFU_SET_USER_TAG_EMAIL = "com.zaltetro.lib.action.SET_USER_TAG_EMAIL";//设置Email
	/**
	 * The device-info and login-time actions share their names with RESTAPI_DEVICEINFO and
	 * RESTAPI_UPDATELOGINTIME above.
	 */
	public final static String ACTION_KEFU_UPDATE_DEVICE_INFO = "com.zaltetro.lib.action.UPDATE_DEVICE_INFO";
	public final static String ACTION_KEFU_UPDATE_USER_LOGINTIME = "com.zaltetro.lib.action.UPDATE_USER_LOGINTIME";//更新用户最后一次登录时间
	
	//ROBOT_API
	public final static String ACTION_KEFU_ROBOT_JOIN_CHAT = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT";
	/**
	 * Join, query-answer and query-answer-by-message each pair a request action with a _RESPONSE
	 * action of a distinct value; rating an answer has only a request action here.
	 */
	public final static String ACTION_KEFU_ROBOT_JOIN_CHAT_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE";
	public final static String ACTION_KEFU_ROBOT_QUERY_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER";
	public final static String ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE";
	public final static String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG";
	public final static String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE";
	public final static String ACTION_KEFU_ROBOT_RATE_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER";
	/**
	 * This value repeats the whole constant name, ACTION_ prefix included, after
	 * com.zaltetro.lib.action., unlike the values around it.
	 */
	public final static String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE = "com.zaltetro.lib.action.ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_ALI_RESPONSE";
	public final static String ACTION_KEFU_MSGPREKNOW = "com.zaltetro.lib.action.MSG_PRE_KNOW";		  //添加消息预知， 仅在界面响应 ，不参与消息传输
	public final static String ACTION_KEFU_MSGPREKNOWBACK = "com.zaltetro.lib.action.MSG_PRE_KNOWBACK";  //添加消息预知， 仅在界面响应 ，不参与消息传输
	public final static String ACTION_KEFU_LEAVEMESSAGE = "com.zaltetro.lib.action.LEAVE_MESSAGE";  //离线留言推送这个地方是自定义广播

	//下载广播
	public final static String ACTION_DOWNLOAD_PROGRESS = "my_download_progress";
	/**
	 * These download broadcast values have no package prefix, so sender and receiver must share
	 * these constants rather than retype the strings.
	 */
	public final static String ACTION_DOWNLOAD_SUCCESS = "my_download_success";
	public final static String ACTION_DOWNLOAD_FAIL = "my_download_fail";
	
	/**
	 * The four flags take the values 0 to 3; an int outside that range matches none of them.
	 */
	public final static int DOWNLOAD_FLAG_INIT = 0;//初始状态，未下载
	public final static int DOWNLOAD_FLAG_DOWN = 1;//正在下载中
	public final static int DOWNLOAD_FLAG_PAUSE = 2;//暂停下载
	public final static int	DOWNLOAD_FLAG_DONE = 3;//下载完成
	
	//常用常量名
	public static final String VISITOR 		= "visitor";
	/**
	 * The extensions include the leading dot, so they append directly: "rec1" + EXT_AMR gives
	 * "rec1.amr".
	 */
	public static final String EXT_AMR 		= ".amr";
	public static final String EXT_WAV 		= ".wav";
	
	/**
	 * Any comparison against these tags with String.equals is case-sensitive, so "Img" would not
	 * equal MSG_TYPE_IMG.
	 */
	public static final String MSG_TYPE_TXT 	= "txt";
	public static final String MSG_TYPE_IMG 	= "img";
	public static final String MSG_TYPE_VOICE 	= "voice";
	
	/**
	 * Renaming this database file makes the app open a new, empty database, and data stays under
	 * the old name.
	 */
	public static final String DBNAME = "zaltetro4.db";
	/**
	 * These strings are stored preference keys; changing one loses values saved under the old key,
	 * because a lookup of an absent key returns its default.
	 */
	public static final String NEW_MESSAGE_VOICE = "new_message_voice"; //声音
	public static final String NEW_MESSAGE_VIBRATE = "new_message_vibrate"; //震动
	public static final String QUIET_TIME_START_HOUR = "quiet_time_start_hour"; //静音小时开始
	public static final String QUIET_TIME_START_MINUTE = "quiet_time_start_minute"; // 静音分钟开始
	public static final String QUIET_TIME_STOP_HOUR = "quiet_time_stop_hour"; // 停止静音小时
	public static final String QUIET_TIME_STOP_MINUTE = "quiet_time_stop_minute"; // 停止静音分钟
	public static final String RECORDER_STATE_KEY = "recorder_state";	//录音当前状态
	public static final String MAX_FILE_SIZE_KEY = "max_file_size";
	
	
	//码率最大 值 16k
	public static final int BITRATE_AMR = 1024*16;
	
	//会话倒计时
	public static final int JOIN_CHAT_COUNTDOWN_NUM = 30; //倒计时总时长 30s
	/**
	 * The count is in ticks and the interval in milliseconds, so the full countdown lasts 30 ×
	 * 1000 = 30000 ms.
	 */
	public static final int JOIN_CHAT_COUNTDOWN_INTERVAL = 1000; // 1s 刷新一次

}
