/*
 * A long-running Android service that takes action Intents (connect, disconnect, login,
 * chat-session, robot, user-tag and notification requests) and runs each one on its own background
 * HandlerThread. On that thread, handleIntent routes each action to a KFXmppManager call or to a
 * status-bar notification. onCreate sets up the wake lock, settings, service thread, handlers and
 * system managers, then starts the service with ACTION_CONNECT. onStartCommand answers
 * ACTION_BROADCAST_STATUS at once and queues every other action through sendToServiceHandler.
 * Connection state is an integer from getConnectionStatus that the connection actions change
 * through updateConnectionStatus. Most fields are static and set in onCreate, so static helpers
 * can reach this instance's handlers, context and wake lock.
 */
package com.zaltetro.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFDisplayToast;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppWorkgroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 主服务类，负责接收Intent参数，执行对应的业务操作。
 * 
 */
public class KFMainService extends Service {
	
	/**
	 * CONNECT: 建立XMPP长连接
	 */
	public static final String ACTION_CONNECT = "com.zaltetro.lib.action.CONNECT";
	
	/**
	 * DISCONNECT: 断开XMPP长连接
	 */
	public static final String ACTION_DISCONNECT = "com.zaltetro.lib.action.DISCONNECT";
	
	/**
	 * TOGGLE: TOGGLE
	 */
	public static final String ACTION_TOGGLE = "com.zaltetro.lib.action.TOGGLE";
	
	/**
	 * SEND: 发送普通消息
	 */
	public static final String ACTION_SEND = "com.zaltetro.lib.action.SEND";
	
	/**
	 * SEND_WORKGROUP_MESSAGE: 给客服发送消息
	 */
	public static final String ACTION_SEND_WORKGROUP_MESSAGE = "com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE";
	
	/**
	 * BROADCAST_STATUS: 通道广播状态
	 */
	public static final String ACTION_BROADCAST_STATUS = "com.zaltetro.lib.action.BROADCAST_STATUS";
	
	/**
	 * NETWORK_STATUS_CHANGED: 网络状态变化
	 */
	public static final String ACTION_NETWORK_STATUS_CHANGED = "com.zaltetro.lib.action.NETWORK_STATUS_CHANGED";
	
	
	//客服（XMPP）
	/**
	 * 收到消息
	 */
	public static final String ACTION_XMPP_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";	
	
	/**
	 * OTHER_MESSAGE_RECEIVED: 收到验证消息
	 */
	public static final String ACTION_XMPP_OTHER_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.OTHER_MESSAGE_RECEIVED";
	
	/**
	 * PRESENCE_CHANGED: PRESENCE_CHANGED
	 */
	public static final String ACTION_XMPP_PRESENCE_CHANGED = "com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED";
	
	/**
	 * CONNECTION_CHANGED: CONNECTION_CHANGED
	 */
	public static final String ACTION_XMPP_CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
	
	/**
	 * REGISTER_RESULT: 注册结果
	 */
	public static final String ACTION_XMPP_REGISTER_RESULT = "com.zaltetro.lib.action.XMPP.REGISTER_RESULT";
	
	/**
	 * ACTION_WORKGROUP_QUEUESTATUS_RECEIVED: 收到排队状态
	 */
	public static final String ACTION_XMPP_WORKGROUP_QUEUESTATUS_RECEIVED = "com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED";
	
	/**
	 * ACTION_WORKGROUP_REQUEST_RATE: 客服要求客户满意度评价
	 */
	public static final String ACTION_XMPP_WORKGROUP_REQUEST_RATE = "com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE";
	
	/**
	 * ACTION_XMPPP_WORKGROUP_NO_AGENT_AVAILABLE: 无坐席在线
	 */
	public static final String ACTION_XMPPP_WORKGROUP_NO_AGENT_AVAILABLE = "com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE";
	
	/**
	 * ACTION_XMPP_WORKGROUP_ONLINESTATUS: 客服在线状态
	 */
	public static final String ACTION_XMPP_WORKGROUP_ONLINESTATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";
	
	/**
	 * FAQ_SECTION_RECEIVED: 收到常见问题主题分类
	 */
	public static final String ACTION_XMPP_FAQ_SECTION_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_RECEIVED";
	
	
	/**
	 * FAQ_SECTION_ITEMS_RECEIVED: 收到常见问题主题分类下问题
	 */
	public static final String ACTION_XMPP_FAQ_SECTION_ITEMS_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED";
	
	/**
	 * 客服（KEFU，WORKGROUP）离开聚会话
	 */
	public static final String ACTION_XMPP_WORKGROUP_LEAVE_CHAT_SESSION = "com.zaltetro.lib.action.WORKGROUP_LEAVE_CHAT_SESSION";
	
	/**
	 * WORKGROUP被客服（KEFU，WORKGROUP）允许进入聚会话
	 */
	public static final String ACTION_XMPP_WORKGROUP_ACCEPT_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION";
	
	/**
	 * 客服（KEFU，WORKGROUP）对（WORKGROUP）邀请进入聚会话进行响应
	 */
	public static final String ACTION_XMPP_WORKGROUP_JOIN_CHAT_SESSION_RESPONSE = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE";
	
	/**
	 * 客服发送“消息已收到”通知
	 */
	public static final String ACTION_XMPP_WORKGROUP_MESSAGE_ACK = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK";
	
	/**
	 * 客服（KEFU，WORKGROUP）关闭聚会话
	 */
	public static final String ACTION_XMPP_WORKGROUP_CLOSE_SESSION = "com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION";
	
	/**
	 * 坐席（AGENT）离开队列
	 */
	public static final String ACTION_XMPP_WORKGROUP_AGENT_QUIT = "com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT";
	
	/**
	 * 坐席（AGENT）下班
	 */
	public static final String ACTION_XMPP_WORKGROUP_AGENT_OFFLINE = "com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE";
	
	/**
	 * 客服发送菜单
	 */
	public static final String ACTION_XMPP_WORKGROUP_REQUEST_MENU = "com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU";
	
	//http api
	/**
	 * ACTION_SENDING_VOICE_PICTURE: 收到新的语音或图片
	 */
	public static final String ACTION_SENDING_VOICE_PICTURE = "com.zaltetro.lib.action.SEND.VOICE_PICTURE";
	
	
	//客服API			
	/**
	 * 以OPENUDID登录
	 */
	public static final String ACTION_KEFU_LOGIN_WITH_OPENUDID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID";
	
	/**
	 * 以用户ID登录
	 */
	public static final String ACTION_KEFU_LOGIN_WITH_USERID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID";
	
	/**
	 * 注册用户名和密码
	 */
	public static final String ACTION_KEFU_REGISTER_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD";
	
	/**
	 * 登录用户名和密码
	 */
	public static final String ACTION_KEFU_LOGIN_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD";
		
	/**
	 * KEFU_CHECK_KEFU_IS_ONLINE
	 */
	public static final String ACTION_KEFU_CHECK_KEFU_IS_ONLINE = "com.zaltetro.lib.action.kefu.CHECK_ONLINE";
	
	/**
	 * 返回是否在线的查询
	 */
	public static final String ACTION_KEFU_ONLINE_CHECK_RESULT = "com.zaltetro.lib.action.kefu.ONLINE_CHECK_RESULT";
	
	/**
	 * 设置用户属性成功
	 */
	public static final String ACTION_KEFU_SET_VCARD_FIELD_RESULT = "com.zaltetro.lib.action.kefu.SET_VCARD_FIELD_RESULT";
	
	
	/**
	 * 设置接入排队
	 */
	public static final String ACTION_KEFU_JOIN_QUEUE = "com.zaltetro.lib.action.kefu.JOIN_QUEUE";
	
	/**
	 * 查询常见问题主题
	 */
	public static final String ACTION_KEFU_QUERY_FAQ = "com.zaltetro.lib.action.kefu.QUERY_FAQ";
		
	/**
	 * 查询常见问题主题下的问题
	 */
	public static final String ACTION_KEFU_QUERY_FAQ_ITEMS = "com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS";
	
	/**
	 *  客户（KEFU）请求进入聚会话
	 */
	public static final String ACTION_KEFU_JOIN_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION";
	
	
	/**
	 * 客户发送“消息已收到”通知
	 */
	public static final String ACTION_KEFU_ACK_MESSAGE_RECEIVED = "com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED";
	
	/**
	 * 客户（KEFU）关闭聚会话
	 */
	public static final String ACTION_KEFU_CLOSE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION";
	
	/**
	 * 客户（KEFU）离开聚会话
	 */
	public static final String ACTION_KEFU_LEAVE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION";
	
	/**
	 * 客户（KEFU）查询菜单
	 */
	public static final String ACTION_KEFU_QUERY_MENU = "com.zaltetro.lib.action.KEFU_QUERY_MENU";
	
	/**
	 * 客户（KEFU）给客服评分
	 */
	public static final String ACTION_KEFU_RATE_AGENT = "com.zaltetro.lib.action.KEFU_RATE_AGENT";
	
	/**
	 * 客户（KEFU）更新用户属性 昵称
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_NICKNAME = "com.zaltetro.lib.action.SET_USER_TAG_NICKNAME";
	
	/**
	 * 客户（KEFU）更新用户属性 性别
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_SEX = "com.zaltetro.lib.action.SET_USER_TAG_SEX";
		
	/**
	 * 客户（KEFU）更新用户属性   语言
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_LANGUAGE = "com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE";
		
	/**
	 * 客户（KEFU）更新用户属性   城市
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_CITY = "com.zaltetro.lib.action.SET_USER_TAG_CITY";
	
	
	/**
	 * 客户（KEFU）更新用户属性  省份
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_PROVINCE = "com.zaltetro.lib.action.SET_USER_TAG_PROVINCE";
	
	/**
	 * 客户（KEFU）更新用户属性   国家
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_COUNTRY = "com.zaltetro.lib.action.SET_USER_TAG_COUNTRY";
	
	
	/**
	 * 客户（KEFU）更新用户属性  其他
	 */
	public static final String ACTION_KEFU_SET_USER_TAG_OTHER = "com.zaltetro.lib.action.SET_USER_TAG_OTHER";
	
	/**
	 * 客户（KEFU）请求机器人加入聚会话
	 */
	public static final String ACTION_KEFU_ROBOT_JOIN_CHAT = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT";
	
	/**
	 * 机器人响应KEFU_ROBOT_JOIN_CHAT
	 */
	public static final String ACTION_KEFU_ROBOT_JOIN_CHAT_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE";
		
	
	/**
	 * 客户（KEFU）请求机器人查询对应问题的答案
	 */
	public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER";
	
	/**
	 * 机器人响应KEFU_ROBOT_QUERY_ANSWER
	 */
	public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE";
		
	/**
	 * 客户（KEFU）请求机器人查询相关问题的答案
	 */
	public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG";
	
	/**
	 * 机器人响应KEFU_ROBOT_QUERY_ANSWER_BYMSG
	 */
	public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE";
	
	/**
	 * 客户（KEFU）对机器人答案进行打分
	 */
	public static final String ACTION_KEFU_ROBOT_RATE_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER";
	
	
	/**
	 * 机器人响应KEFU_ROBOT_RATE_ANSWER
	 */
	public static final String ACTION_KEFU_ROBOT_RATE_ANSWER_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER_RESPONSE";
	
	
	
	
	/**
	 * 服务线程名
	 */
	public final static String SERVICE_THREAD_NAME = KFTools.APP_NAME
		+ ".Service";
	
	/**
	 * 服务是否正在运行
	 */
	public static boolean IsRunning = false;

	/**
	 * Returned by onBind for every bind; LocalBinder is built around this service instance.
	 */
	private final IBinder binder = new LocalBinder(this);
	/**
	 * Id of the HandlerThread created in onCreate; handleIntent compares it with the current
	 * thread to make sure it runs only on that thread.
	 */
	private long serviceThreadId;
	/**
	 * Static reference to this service, set in onCreate; displayToast and the voice download use
	 * it, so displayToast does nothing before onCreate has run.
	 */
	private static Context context;
	/**
	 * Created when the class is initialized, so it is bound to the Looper of the thread that first
	 * loads this class; displayToast posts toasts through it.
	 */
	private static volatile Handler mainHandler = new Handler();
	/**
	 * Runs on the service thread's Looper and is handed out by getDelayedDisconnectHandler, so
	 * delayed work posted to it runs in order with handled intents.
	 */
	private static Handler delayedDisconnectHandler;
	/**
	 * Fetched in onCreate, together with loginAlarmIntent.
	 */
	private static AlarmManager alarmManager;
	private static NotificationManager notificationManager;
	/**
	 * Created lazily by initXmppManager on the first handled intent and cleared in onDestroy;
	 * while it is null, getConnectionStatus reports 1.
	 */
	private static KFXmppManager xmppManager;
	/**
	 * Registered only in initXmppManager, so onDestroy unregisters it only when xmppManager
	 * exists.
	 */
	private static BroadcastReceiver connectionReceiver;
	private static KFSettingsManager settingsManager;
	/**
	 * Partial wake lock from onCreate; maybeAquireWakelock takes it and the message and
	 * voice/picture branches of handleIntent release it.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;
	/**
	 * Broadcast PendingIntent for the LOGIN_ALARM action, request code 0 and no flags, built in
	 * onCreate.
	 */
	private static PendingIntent loginAlarmIntent;

	/**
	 * Volatile because static methods called from other threads read it; it is set in onCreate and
	 * quit in onDestroy.
	 */
	private static volatile Looper serviceLooper;
	/**
	 * Null until onCreate runs, and while it is null sendToServiceHandler drops the intent and
	 * returns false.
	 */
	private static volatile ServiceHandler serviceHandler;

	public KFMainService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		powerManager = (PowerManager) (getSystemService(POWER_SERVICE));

		// A partial wake lock keeps the CPU running while the screen may be off; the tag is built
		// from APP_NAME.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				KFTools.APP_NAME + " WakeLock");

		settingsManager = KFSettingsManager.getSettingsManager(this);
		// Logging is set up from the settings before any other step can log.
		KFLog.initialize(settingsManager);

		// A dedicated HandlerThread gives the service its own Looper, so intents are handled one
		// at a time, in arrival order, off the main thread.
		HandlerThread serviceThread = new HandlerThread(SERVICE_THREAD_NAME);
		serviceThread.start();
		serviceThreadId = serviceThread.getId();

		// getLooper waits until the started thread has prepared its Looper, which is why this
		// comes after start().
		serviceLooper = serviceThread.getLooper();
		serviceHandler = new ServiceHandler(this, serviceLooper);
		delayedDisconnectHandler = new Handler(serviceLooper);

		context = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Public flag that other code can check; onDestroy sets it back to false.
		IsRunning = true;

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with flags 0; the action string alone identifies the broadcast.
		loginAlarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				"com.zaltetro.lib.action.LOGIN_ALARM"),
				0);

		// On API level 9 and above, creating the service also sends it an ACTION_CONNECT intent.
		// That intent goes through onStartCommand and the service thread, so the first instance
		// asks for a connection even when another action started it.
		if (Build.VERSION.SDK_INT >= 9) {
			Intent intent = new Intent(KFMainService.ACTION_CONNECT);
			intent.setClass(this, KFMainService.class);
			startService(intent);
		}
	}
	
	/**
	 * A null intent means the system recreated this sticky service after killing it; the service
	 * then sends itself ACTION_CONNECT so it reconnects. Both branches return START_STICKY, so the
	 * system recreates the service again if it is killed later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// service is restarted
			Intent restartKFServiceIntent = new Intent(KFMainService.ACTION_CONNECT);
			restartKFServiceIntent.setClass(this, KFMainService.class);
			startService(restartKFServiceIntent);
			
			return Service.START_STICKY;
		}
		else {
			// action received
			if(intent.getAction().equals(KFMainService.ACTION_BROADCAST_STATUS))
			{                                   
                // BROADCAST_STATUS is answered right away on the calling thread without queueing,
                // and the current status is passed as both status arguments.
                int status = this.getConnectionStatus();
                
                KFXmppManager.broadcastStatus(this, status, status);
			}
			else {
				// Every other action is queued with its startId, so handleIntent can later call
				// stopSelfResult with that id.
				sendToServiceHandler(startId, intent);
			}
			
			return Service.START_STICKY;
			
		}

	}	

	@Override
	public void onDestroy() {
		IsRunning = false;

		// The receiver was only registered when xmppManager was created, so the same null check
		// guards unregistering it.
		if (xmppManager != null) {
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null; 
			// The status is set to 1 (the value ACTION_DISCONNECT sets) before the connection
			// helper is destroyed and the manager reference is dropped.
			xmppManager.updateConnectionStatus(1);
			xmppManager.connectionHelper.onDestroy();
			xmppManager = null;
		}

		// Quitting the Looper ends the HandlerThread; messages still queued are not delivered.
		serviceLooper.quit();

		super.onDestroy();
	}

	/**
	 * Runs on the service thread for each intent queued by sendToServiceHandler. It makes the XMPP
	 * manager on first use and applies any connection-state change. It then runs the action's
	 * work, and it stops the service when the status ends up as 1.
	 */
	protected void handleIntent(Intent intent, int startId) {
		// The first handled intent creates the manager and registers the connection receiver;
		// later intents reuse them.
		if (xmppManager == null) {
			initXmppManager();
		}

		// Throws IllegalThreadStateException when called from any thread other than the
		// HandlerThread made in onCreate.
		if (Thread.currentThread().getId() != serviceThreadId) {
			throw new IllegalThreadStateException();
		}

		String action = intent.getAction();

		// This snapshot drives the TOGGLE and network decisions below; the stop check at the end
		// reads the status again after any change.
		int status = getConnectionStatus();

		// This chain handles only connection-state actions. The chain that follows is separate, so
		// every action is checked against both chains.
		if (action.equals(ACTION_CONNECT)) {
			// CONNECT
			xmppManager.updateConnectionStatus(3);
		} else if (action.equals(ACTION_DISCONNECT)) {
			// DISCONNECT
			xmppManager.updateConnectionStatus(1);
		} else if (action.equals(ACTION_TOGGLE)) {
			// TOGGLE
			switch (status) {
			// TOGGLE maps 1 or 4 to 3 and maps 2, 3, 5 or 6 to 1; for example, status 5 toggles to
			// 1. Any other value throws IllegalStateException.
			case 1:
			case 4:
				xmppManager.updateConnectionStatus(3);
				break;

			case 2:
			case 3:
			case 5:
			case 6:
				xmppManager.updateConnectionStatus(1);
				break;

			default:

				throw new IllegalStateException(
						"Unkown initialState while handling" + ACTION_TOGGLE);
			}
		} else if (action.equals(ACTION_NETWORK_STATUS_CHANGED)) {
			// Missing extras default to networkChanged false, connectedOrConnecting true and
			// connected true. An intent with no extras therefore changes the state only when the
			// status is 5 or 6, which it moves to 3.
			boolean networkChanged = intent.getBooleanExtra("networkChanged",
					false);

			boolean connectedOrConnecting = intent.getBooleanExtra(
					"connectedOrConnecting", true);

			boolean connected = intent.getBooleanExtra("connected", true);

			// Rules are tried in order. With no network and status 3 or 2, the status becomes 6.
			// Failing that, with a connection and status 5 or 6, it becomes 3. Failing that, a
			// changed network with status 3 gives 1 and then 3.
			if (!connectedOrConnecting
					&& (status == 3 || status == 2)) {
				xmppManager
						.updateConnectionStatus(6);
			} else if (connected
					&& (status == 5 || 
					status == 6)) {
				xmppManager.updateConnectionStatus(3);
			} else if (networkChanged
					&& status == 3) {
				// Setting 1 and then 3 makes the manager drop and re-open the connection when the
				// network changes under an existing status-3 connection.
				xmppManager.updateConnectionStatus(1);
				xmppManager.updateConnectionStatus(3);
			}
		}

		// The four extras go to sendMessage unchanged; missing extras arrive as null.
		if (action.equals(ACTION_SEND_WORKGROUP_MESSAGE)) {
			// 给客服发消息
			String workgroupname = intent.getStringExtra("workgroupname");
			String body = intent.getStringExtra("body");
			String agentname = intent.getStringExtra("agentname");
			String msgpacketid = intent.getStringExtra("msgpacketid");
			xmppManager.sendMessage(workgroupname, body, agentname, msgpacketid);

		} else if (action.equals(ACTION_XMPP_MESSAGE_RECEIVED)) {
			// 收到消息

			maybeAquireWakelock();
			
			// The wake lock taken just above stays held until the release at the end of this
			// branch, so the CPU stays awake while the notification is posted and the download is
			// started.
			final String messageBody = intent.getStringExtra("message");
			final String from = intent.getStringExtra("from");
			final String type = intent.getStringExtra("type");
			
			
			// 不在聊天界面，在通知栏显示
			if (KFChatActivity.instance == null) { 
				// A notification is shown only when no KFChatActivity instance is set; otherwise
				// the chat screen is assumed to show the message.
				showMessageNotification(messageBody, from, type);
			}
			
			// 语音
			if (messageBody.trim().startsWith("http") && messageBody.trim().endsWith(".amr")) 
			{
				//下载语音消息
				
			    // get filename
				String[] values = messageBody.split("/");
				// A body that, once trimmed, starts with "http" and ends with ".amr" is treated as
				// a voice file. It is split on "/" and the last piece is the file name; for
				// example, a body ending in "/voice/123.amr" gives "123.amr" for
				// getVoiceWritePath.
				String openfileDestination = KFFileUtils.getVoiceWritePath(values[values.length-1]);
				
				// The computed local path and the full message body, as the source address, go to
				// downloadPictureVoiceThread together with the static context.
				new KFNetworkUtils().downloadPictureVoiceThread(context, openfileDestination, messageBody);				
			}
			
					

			// Ends the wake-lock hold started at the top of this branch.
			wakeLock.release();

		} else if (action.equals(ACTION_XMPP_OTHER_MESSAGE_RECEIVED)) {
			// 收到验证消息
			showMessageNotification(intent.getStringExtra("message"), intent.getStringExtra("from"), intent.getStringExtra("type"));

		} else if (action.equals(ACTION_XMPP_PRESENCE_CHANGED)) {
			// 收到订阅消息
			final Presence.Type type = (Presence.Type) intent
					.getSerializableExtra("type");
			if (type.equals(Presence.Type.subscribe)) {
				// 这里可以做进一步的处理，如果需要的话
			}

		} else if (action.equals(ACTION_KEFU_LOGIN_WITH_OPENUDID)) {
			// Login with OpenUDID
			
			xmppManager.LoginWithOpenUDID();
		} else if (action.equals(ACTION_KEFU_LOGIN_WITH_USERID)) {
			// Login with Username
			
			String username = intent.getStringExtra("username");
			// The "username" extra is the only login input for this action.
			xmppManager.LoginWithUsername(username);
		} else if (action.equals(ACTION_KEFU_REGISTER_WITH_USERNAME_AND_PASSWORD)) {
			// Register
			
			String username = intent.getStringExtra("username");
			String password = intent.getStringExtra("password");
			// Username and password extras are passed through unchanged for registration.
			xmppManager.registerWithUsernameAndPassword(username, password);
		} else if (action.equals(ACTION_KEFU_LOGIN_WITH_USERNAME_AND_PASSWORD)) {
			// Login
			
			String username = intent.getStringExtra("username");
			String password = intent.getStringExtra("password");
			// Same two extras as the register action, but passed to the login call.
			xmppManager.loginWithUsernameAndPassword(username, password);
		}  else if (action.equals(ACTION_KEFU_CHECK_KEFU_IS_ONLINE)) {
			// Check if kefu is online
			
			String kefuname = intent.getStringExtra("kefuname");
			// The name to check is read from the "kefuname" extra.
			xmppManager.checkKeFuIsOnline(kefuname);
		}
		else if (action.equals(ACTION_KEFU_QUERY_FAQ)) {
			//查询常见问题主题
		
			String workgroupname = intent.getStringExtra("workgroupname");
			// FAQ sections are queried per workgroup name.
			xmppManager.queryFAQ(workgroupname);
		}
		else if (action.equals(ACTION_KEFU_QUERY_FAQ_ITEMS)) {
			//查询常见问题主题下的问题
			
			String sectionid = intent.getStringExtra("sectionid");
			// Items are queried by the "sectionid" extra alone, with no workgroup.
			xmppManager.queryFAQItems(sectionid);
		}
		else if (action.equals(ACTION_KEFU_JOIN_CHAT_SESSION)) {
			// 客户（KEFU）请求进入聚会话

			String workgroupname = intent.getStringExtra("workgroupname");
			// The "nickname" extra is passed as the user name for joining the session.
			String username = intent.getStringExtra("nickname");
			xmppManager.joinChatSession(workgroupname, username);
		}
		else if (action.equals(ACTION_KEFU_ROBOT_JOIN_CHAT)) {
			// 客户（KEFU）请求机器人加入聚会话
			
			String robotname = intent.getStringExtra("workgroupname");
			// The robot's name comes from the "workgroupname" extra, as in the other robot actions
			// below.
			xmppManager.robotJoinChat(robotname);
		}
		else if (action.equals(ACTION_KEFU_ROBOT_QUERY_ANSWER)) {
			// 客户（KEFU）请求机器人查询对应问题的答案
		
			String robotname = intent.getStringExtra("workgroupname");
			String questionid = intent.getStringExtra("questionid");
			// Queries the answer for one question id from the given robot.
			xmppManager.robotQueryAnswer(robotname, questionid);
		}
		else if (action.equals(ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG)) {
			// 客户（KEFU）请求机器人查询相关问题的答案
			
			String robotname = intent.getStringExtra("workgroupname");
			String msg = intent.getStringExtra("msg");
			// Free text from the "msg" extra is sent so the robot can find related answers.
			xmppManager.robotQueryAnswerBymsg(robotname, msg);
		}
		else if (action.equals(ACTION_KEFU_ROBOT_RATE_ANSWER)) {
			// 客户（KEFU）对机器人答案进行打分

			String robotname = intent.getStringExtra("workgroupname");
			String questionid = intent.getStringExtra("questionid");
			String rate = intent.getStringExtra("rate");
			// The rate value stays a String all the way to robotRateAnswer.
			xmppManager.robotRateAnswer(robotname, questionid, rate);
		}
		else if (action.equals(ACTION_KEFU_ACK_MESSAGE_RECEIVED)) {
			// 客户（KEFU）发送“消息已收到”通知

			String workgroupname = intent.getStringExtra("workgroupname");
			String agentname = intent.getStringExtra("agentname");
			String msgpacketid = intent.getStringExtra("msgpacketid");
			// Acknowledges one received message, identified by its packet id, back to the
			// workgroup and agent.
			xmppManager.ackMessageReceived(workgroupname, agentname, msgpacketid);
		}
		else if (action.equals(ACTION_KEFU_LEAVE_CHAT_SESSION)) {
			// 客户（KEFU）离开聚会话

			String workgroupname = intent.getStringExtra("workgroupname");
			String username = intent.getStringExtra("nickname");
			String sessionid = intent.getStringExtra("thread");
			// The session id is read from the "thread" extra, and the user name from "nickname".
			xmppManager.leaveChatSession(workgroupname, username, sessionid);
		}
		else if (action.equals(ACTION_KEFU_CLOSE_CHAT_SESSION)) {
			// 客户（KEFU）关闭聚会话
			
			String workgroupname = intent.getStringExtra("workgroupname");
			String username = intent.getStringExtra("nickname");
			String sessionid = intent.getStringExtra("thread");
			// Takes the same three extras as leaving a session, but closes the session instead.
			xmppManager.closeChatSession(workgroupname, username, sessionid);
		}
		else if (action.equals(ACTION_KEFU_QUERY_MENU)) {
			// 客户（KEFU）查询菜单
			
			String workgroupname = intent.getStringExtra("workgroupname");
			// Asks the workgroup for its menu.
			xmppManager.requestMenu(workgroupname);
		}
		else if (action.equals(ACTION_KEFU_RATE_AGENT)) {
			//客户（KEFU）给客服评分
			
			String workgroupname = intent.getStringExtra("workgroupname");
			String agentname = intent.getStringExtra("agentname");
			String rate = intent.getStringExtra("rate");
			
			// Workgroup, agent and rate are passed through unchanged.
			xmppManager.rateAgent(workgroupname, agentname, rate);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_NICKNAME)) {
			//客户（KEFU）设置用户属性 昵称
			
			String nickname = intent.getStringExtra("nickname");
			// Each user-tag action in this run reads one extra named after its tag and passes it
			// to the matching update method.
			xmppManager.updateTagNickname(nickname);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_SEX)) {
			//客户（KEFU）设置用户属性 性别
			
			String sex = intent.getStringExtra("sex");
			xmppManager.updateTagSex(sex);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_LANGUAGE)) {
			//客户（KEFU）更新用户属性   语言
		
			String language = intent.getStringExtra("language");
			xmppManager.updateTagLanguage(language);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_CITY)) {
			//客户（KEFU）更新用户属性   城市
		
			String city = intent.getStringExtra("city");
			xmppManager.updateTagCity(city);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_PROVINCE)) {
			//客户（KEFU）更新用户属性   省份
			
			String province = intent.getStringExtra("province");
			xmppManager.updateTagProvince(province);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_COUNTRY)) {
			//客户（KEFU）更新用户属性   国家
			
			String country = intent.getStringExtra("country");
			xmppManager.updateTagCountry(country);
		}
		else if (action.equals(ACTION_KEFU_SET_USER_TAG_OTHER)) {
			//客户（KEFU）更新用户属性   其他
			
			String other = intent.getStringExtra("other");
			xmppManager.updateTagOther(other);
		}
		else if (action.equals(ACTION_KEFU_JOIN_QUEUE)) {
			// 接入排队：此处不做处理
		}
		else if (action.equals(ACTION_SENDING_VOICE_PICTURE)) {
			// 收到新的语音和图片
			
			maybeAquireWakelock();
			
			// Title, content and target are read as extras; showSimpleNotification takes all
			// three.
			final String title = intent.getStringExtra("title");
			final String content = intent.getStringExtra("content");
			final String to = intent.getStringExtra("to");					
			
			// Posted under the wake lock taken above, which is released right after.
			showSimpleNotification(title, content, to);
			
			wakeLock.release();
		}
		
		
		// After every action, a status of 1 asks the system to stop the service. stopSelfResult
		// succeeds only when startId belongs to the most recent start request, so newer queued
		// intents keep the service alive.
		if (getConnectionStatus() == 1) 
		{
			if (stopSelfResult(startId)) {
				KFLog.d("service is stopping because we are disconnected and no pending intents exist");
			} else {
				KFLog.d("we are disconnected, but more pending intents to be delivered - service will not stop");
			}
		}
	}

	/**
	 * Returns without doing anything unless XmppWorkgroup reports a connection. Otherwise it posts
	 * a KFDisplayToast to mainHandler, so the toast runs on that handler's thread, and it needs
	 * context from onCreate.
	 */
	public static void displayToast(String text, String username, boolean showAlert) {
		
		if(!XmppWorkgroup.isConnected())
		{
			return;
		}
		if (mainHandler != null && context != null) 
		{			
			mainHandler.post(new KFDisplayToast(text, username, context, showAlert));
		}		
	}

	/**
	 * Registers the receiver for ACTION_XMPP_CONNECTION_CHANGED before getting the manager, and it
	 * does so on the service thread, because handleIntent calls this method.
	 */
	private void initXmppManager() {
		connectionReceiver = new ConnectionChangedReceiver(this);
		IntentFilter connectionFilter = new IntentFilter(
				ACTION_XMPP_CONNECTION_CHANGED);
		registerReceiver(connectionReceiver, connectionFilter);

		xmppManager = KFXmppManager.getInstance(this, settingsManager);
	}

	
	
	/**
	 * Builds a custom-layout notification whose views and strings are looked up by resource name
	 * through KFResUtil. The content line is a fixed string resource, and tapping the notification
	 * opens KFChatActivity for the sender's workgroup.
	 */
	private void showMessageNotification(String notificationMessage, String from, String type) {
		
		int icon = KFResUtil.getResofR(this).getDrawable("ic_launcher");
		
		String tickerText = getString(KFResUtil.getResofR(this).getString("zaltetro_notification_ticker"));
		String title = getString(KFResUtil.getResofR(this).getString("app_name"));
		
		// Local time as hours, minutes and seconds, for example "14:05:09".
		String timestamp = new SimpleDateFormat("HH:mm:ss").format(
				new Date()).toString();

		
		String content = getString(KFResUtil.getResofR(this).getString("zaltetro_notification_contentview_content"));
		RemoteViews rv = new RemoteViews(getPackageName(), KFResUtil.getResofR(this).getLayout("zaltetro_notification_contentview"));
		rv.setImageViewResource(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_icon"), icon);
		rv.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_title"), title);
		rv.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_timestamp"), timestamp);
		rv.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_content"), content);
		
		Intent notificationIntent = new Intent(this, KFChatActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// parseName keeps the part of the JID before "@", so a sender such as "sales@host/res"
		// gives "sales" as the workgroup extra.
		notificationIntent.putExtra("workgroup", StringUtils.parseName(from));
		
		
		// Request code 0 with FLAG_UPDATE_CURRENT means these notifications share one
		// PendingIntent, and each new one replaces its workgroup extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification();
        n.icon = icon;
        n.tickerText = tickerText;
        n.when = System.currentTimeMillis();
        n.contentView = rv;
        n.contentIntent = contentIntent;	        
        
        // The id is the hash of the workgroup name, so a new message from the same workgroup
        // replaces its earlier notification.
        sendNotification(StringUtils.parseName(from).hashCode(), n);
	}

    /**
     * Sets sound, vibration and lights from settings and the quiet-time window, then posts the
     * notification under the given id. Outside quiet time, new_message_vibrate and
     * new_message_voice, both true by default, choose sound and vibrate, only one of the two, or
     * lights when both are off; during quiet time only lights are used.
     */
    public void sendNotification(int notificationId, Notification n) {
    	
    	// for quiet time
    	Calendar now = Calendar.getInstance();
    	int hours = now.get(Calendar.HOUR_OF_DAY);
    	int minutes = now.get(Calendar.MINUTE);
    	
    	// The default window runs from 23:30 to 07:30. The check below assumes that the start hour
    	// is later than the stop hour, so the window crosses midnight.
    	int quiet_time_start_hour = settingsManager.getInt("quiet_time_start_hour", 23);
    	int quiet_time_start_minute = settingsManager.getInt("quiet_time_start_minute", 30);
    	int quiet_time_stop_hour = settingsManager.getInt("quiet_time_stop_hour", 7);
    	int quiet_time_stop_minute = settingsManager.getInt("quiet_time_stop_minute", 30);
    	
    	// With the defaults, 12:00 passes the first clause and alerts normally. At 23:45 the hour
    	// equals the start hour but 45 is not below 30, so it is quiet. At 07:30 it is quiet, and
    	// at 07:31 it alerts normally.
    	if ((hours < quiet_time_start_hour && hours > quiet_time_stop_hour) || 
    			(hours == quiet_time_start_hour && minutes < quiet_time_start_minute) || 
    			(hours == quiet_time_stop_hour && minutes > quiet_time_stop_minute))
    	{
    		// Not in quiet-time
    		if (settingsManager.getBoolean("new_message_vibrate", true) && settingsManager.getBoolean("new_message_voice", true))
    			n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    		else if (settingsManager.getBoolean("new_message_vibrate", true))
    			n.defaults = Notification.DEFAULT_VIBRATE;
    		else if (settingsManager.getBoolean("new_message_voice", true))
    			n.defaults = Notification.DEFAULT_SOUND;
    		else
    			n.defaults = Notification.DEFAULT_LIGHTS;
    	}
    	else
    	{
    		// In quiet-time
    		n.defaults = Notification.DEFAULT_LIGHTS;
    	}

        // The LED flashes blue, on for 1000 ms and off for 1000 ms. FLAG_SHOW_LIGHTS, set next, is
        // what makes these LED fields take effect.
        n.ledARGB = Color.BLUE;

        //闪光时间，毫秒
        n.ledOnMS = 1000;
        n.ledOffMS = 1000;

        //设置通知的特性：导致LED的以指定的颜色和速率闪烁 
        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        //设置通知的特性：用户点击后自动清除
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, n);
    }
    
    /**
     * A plain notification that skips sendNotification, so it gets none of the quiet-time, sound
     * or LED settings. The app_name string is the title and content is the text. The "to" value
     * becomes the workgroup extra for KFChatActivity.
     */
    private void showSimpleNotification(String title, String content, String to) {
		
		Notification n = new Notification(KFResUtil.getResofR(this).getDrawable("ic_launcher"), content, System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL; 		        
		
		Intent notificationIntent = new Intent(this, KFChatActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("workgroup", to);		
		
				
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        n.setLatestEventInfo(this, getString(KFResUtil.getResofR(this).getString("app_name")), content, contentIntent);
        
        // The fixed id means each new simple notification replaces the previous one.
        final int notifyID = 123456; // ID of notification                         
        notificationManager.notify(notifyID , n);
	}
    
	/**
	 * Gives code in this package the service thread's Looper, which is null before onCreate.
	 */
	protected static Looper getServiceLooper() {
		return serviceLooper;
	}

	public static Handler getDelayedDisconnectHandler() {
		return delayedDisconnectHandler;
	}

	/**
	 * Wraps the intent in a Message, with startId in arg1 and the intent in obj, for
	 * serviceHandler. It returns false, and nothing is queued, while serviceHandler has not yet
	 * been created.
	 */
	public static boolean sendToServiceHandler(int startId, Intent intent) {
		if (serviceHandler != null) {
			Message message = serviceHandler.obtainMessage();
			message.arg1 = startId;
			message.obj = intent;
			serviceHandler.sendMessage(message);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Intents queued through this overload carry startId 0.
	 */
	public static boolean sendToServiceHandler(Intent intent) {
		return sendToServiceHandler(0, intent);
	}

	/**
	 * Acquires only when the lock is not already held, so repeated calls take it once; it relies
	 * on wakeLock having been created in onCreate.
	 */
	public static void maybeAquireWakelock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Returns 1 until initXmppManager has run, and after onDestroy has cleared the manager.
	 */
	public int getConnectionStatus() {
		if (xmppManager == null) {
			return 1;
		} else {
			return xmppManager.getConnectionStatus();
		}
	}

	/**
	 * Hands out the same LocalBinder for every bind request.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


}
