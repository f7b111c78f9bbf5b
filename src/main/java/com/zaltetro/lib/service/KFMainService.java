/*
 * Runs an Android service that does the XMPP chat work on its own background thread and turns
 * incoming Intents into calls on KFXmppManager, the buddy, blacklist and vCard helpers, and the
 * notification manager. onCreate sets up a partial wake lock, the settings manager, a
 * HandlerThread with its ServiceHandler, the notification manager and a LOGIN_ALARM broadcast that
 * repeats every 60 seconds. On API 9 and later it also sends itself CONNECT. onStartCommand
 * answers BROADCAST_STATUS at once and queues every other Intent with its start id; ServiceHandler
 * then calls onHandleIntent on the service thread. onHandleIntent creates the XMPP manager on
 * first use, dispatches on the action string, and stops the service when the status is 1. Most
 * state is static, so static helpers such as displayToast and sendToServiceHandler can reach it,
 * and it stays null until onCreate has run.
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
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFDisplayToast;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppBlacklist;
import com.zaltetro.lib.xmpp.XmppBuddies;
import com.zaltetro.lib.xmpp.XmppMsg;
import com.zaltetro.lib.xmpp.XmppVCard;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KFMainService extends Service {

    /**
     * Name given to the HandlerThread that onCreate starts, where every queued Intent is handled.
     */
    public static final String SERVICE_THREAD_NAME = KFConstants.APP_NAME + ".Service";

    /**
     * Set to true in onCreate and back to false in onDestroy, so other code can tell whether an
     * instance of the service is alive.
     */
    public static boolean IsRunning = false;

    /**
     * Assigned in onCreate and passed to KFXmppManager.getInstance; it also supplies the
     * per-workgroup notification switch, the quiet-time hours and the chat window extras.
     */
    private static KFSettingsManager sSettingsManager;

    private static NotificationManager sNotificationManager;

    /**
     * Created lazily by the first onHandleIntent call and cleared in onDestroy;
     * getConnectionStatus reports 1 whenever it is null.
     */
    private static KFXmppManager sXmppManager;

    /**
     * Registered in the same step that creates sXmppManager, so onDestroy unregisters it only when
     * the manager exists, which keeps the two in step.
     */
    private static BroadcastReceiver sXmppConChangedReceiver;

    private static PowerManager sPowerManager;

    /**
     * Partial wake lock created in onCreate; maybeAquireWakelock dereferences it, so calling that
     * method before onCreate would throw.
     */
    private static PowerManager.WakeLock sPowerManagerWakeLock;

    /**
     * The service instance itself, kept as the Context for toasts and for the restart call in
     * onDestroy.
     */
    private static Context sUiContext;


    // posts toasts to the thread that loaded this class
    private static volatile Handler sToastHandler = new Handler();

    /**
     * Drops the toast silently when XmppWorkgroup reports no connection, or when onCreate has not
     * yet set sUiContext; otherwise it posts a KFDisplayToast runnable with the text, the sender
     * and the direction flag.
     */
    public static void displayToast(String toastText, final String fromuser, boolean isSender) {
        if (!XmppWorkgroup.isConnected()) {
            return;
        }

        if (sToastHandler != null && sUiContext != null) {
            sToastHandler.post(new KFDisplayToast(toastText, fromuser, sUiContext, isSender));
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // MEMBERS
    // /////////////////////////////////////////

    // sServiceLooper and sServiceHandler are for running tasks and intents
    // on a separate thread / looper in the service
    private static volatile Looper sServiceLooper;

    /**
     * Set in onCreate; startKeepAlives and stopKeepAlives both use it with the same PendingIntent.
     */
    private static AlarmManager sAlarmManager;

    /**
     * Kept in a field because the alarm must be cancelled with a PendingIntent that matches the
     * one it was set with.
     */
    private static PendingIntent sAlarmIntent;


    /**
     * Null before onCreate has run; after onDestroy it refers to a looper that has quit.
     */
    protected static Looper getServiceLooper() {
        return sServiceLooper;
    }

    /**
     * Bound to the service thread's looper in onCreate; while it is null, sendToServiceHandler
     * refuses work.
     */
    private static volatile ServiceHandler sServiceHandler;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Queues the Intent for the service thread and stores what in arg1; onStartCommand passes its
     * startId here, and onHandleIntent later hands it to stopSelfResult. Returns false only before
     * onCreate has created the handler, so the caller can tell that the Intent was not queued.
     */
    public static boolean sendToServiceHandler(int what, Intent intent) {
        if (sServiceHandler != null) {
            Message message = sServiceHandler.obtainMessage();
            message.arg1 = what;
            message.obj = intent;
            sServiceHandler.sendMessage(message);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses 0 as the id, so the stopSelfResult check at the end of onHandleIntent receives 0 for
     * Intents queued through this overload.
     */
    public static boolean sendToServiceHandler(Intent intent) {
        return sendToServiceHandler(0, intent);
    }

    /**
     * Lets in-process clients that bind to the service get the running instance and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public KFMainService getService() {
            return KFMainService.this;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ROUTINES: SERVICE LIFECYCLE
    // ///////////////////////////////////////////////////////////

    public static void maybeAquireWakelock() {
        // Acquires only when the lock is not already held; wake locks are reference-counted by
        // default, so a second acquire would need a second release.
        if (!sPowerManagerWakeLock.isHeld()) {
            sPowerManagerWakeLock.acquire();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
 
        sPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off, which is enough
        // to handle a message and post a notification.
        sPowerManagerWakeLock = sPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KFConstants.APP_NAME + " WakeLock");

        // Init settings manager
        sSettingsManager = KFSettingsManager.getSettingsManager(this);


        // The thread has to be started before getLooper is called, because getLooper waits until
        // the thread has prepared its looper.
        HandlerThread handlerThread = new HandlerThread(SERVICE_THREAD_NAME);
        handlerThread.start();

        // Recorded so that onHandleIntent can confirm it is running on this thread and not on the
        // main thread.
        mHandlerThreadId = handlerThread.getId();

        // Get the HandlerThread's Looper and use it for our Handler
        sServiceLooper = handlerThread.getLooper();
        // From this point sendToServiceHandler returns true, and queued Intents run one at a time,
        // in order, on the service thread.
        sServiceHandler = new ServiceHandler(sServiceLooper);

        sUiContext = this;
        sNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Set before the keep-alive alarm and the self-sent CONNECT, so code reacting to either
        // already sees the service as running.
        IsRunning = true;

        sAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.zaltetro.lib.action.LOGIN_ALARM");
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses any matching PendingIntent
        // instead of creating a second one.
        sAlarmIntent = PendingIntent.getBroadcast(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 9 and later the service sends itself CONNECT, so it starts connecting without
        // waiting for an outside start; the Intent arrives through onStartCommand and is queued
        // like any other.
        if (Build.VERSION.SDK_INT >= 9)
        {
            Intent intent = new Intent("com.zaltetro.lib.action.CONNECT");
            intent.setClass(this, KFMainService.class);

            startService(intent);
        }

        // Must come after sAlarmManager and sAlarmIntent are assigned, because startKeepAlives
        // uses both.
        startKeepAlives();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // when restarted without an Intent, start connecting again
        if (intent == null) {
            // A null Intent reaches onStartCommand when the system restarts a sticky service, so a
            // fresh CONNECT is sent to resume connecting.
            Intent reconnect_intent = new Intent("com.zaltetro.lib.action.CONNECT");
            reconnect_intent.setClass(this, KFMainService.class);
            this.startService(reconnect_intent);

            return START_STICKY;
        }

        // BROADCAST_STATUS is answered right away on the calling thread, using the current status
        // as both the old and the new state, and never goes through the queue.
        if (intent.getAction().equals("com.zaltetro.lib.action.BROADCAST_STATUS"))
        {
            int status = getConnectionStatus();
            KFXmppManager.broadcastStatus(this, status, status);
        }
        else
        {
            // The startId travels with the Intent so that onHandleIntent can pass it to
            // stopSelfResult once the Intent has been handled.
            sendToServiceHandler(startId, intent);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        IsRunning = false;

        if (sXmppManager != null) {
            // The receiver is only unregistered inside this check because it is registered in the
            // same step that creates sXmppManager.
            unregisterReceiver(sXmppConChangedReceiver);
            sXmppConChangedReceiver = null;

            // Asks for state 1 before the Smack Android helper is torn down and the manager
            // reference is dropped.
            sXmppManager.xmppRequestStateChange(1);

            sXmppManager.mSmackAndroid.onDestroy();
            sXmppManager = null;
        }

        // Quitting the looper discards any Intents still in the queue and ends the service thread.
        sServiceLooper.quit();

        stopKeepAlives();

        // Unless KFAPIs.IS_LOGOUT is set, a destroyed service is started again through
        // KFAPIs.restartService using the saved context.
        if (!KFAPIs.IS_LOGOUT)
        {
            KFAPIs.restartService(sUiContext);
        }
    }

    /**
     * RTC_WAKEUP with a first trigger time of now sends LOGIN_ALARM right away and then every
     * 60000 ms, which is one minute, waking the device if needed.
     */
    private void startKeepAlives() {

        long interval = 60000L;
        sAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                interval, sAlarmIntent);
    }

    private void stopKeepAlives() {
        // Cancels every alarm whose PendingIntent matches sAlarmIntent, which stops the repeating
        // LOGIN_ALARM set in startKeepAlives.
        sAlarmManager.cancel(sAlarmIntent);
    }

    /**
     * Runs on the service thread through ServiceHandler. It creates the XMPP manager on first use,
     * checks the thread, handles the action in one of two if-chains, and then may stop the
     * service. Extras are read by name, and a missing extra reaches the manager call as null.
     */
    protected void onHandleIntent(Intent intent, int what) {

        // The manager is created before the thread check, so the first Intent also triggers setup,
        // including the registration of the connection receiver.
        if (sXmppManager == null) {
            setupXmppManagerAndCommands();
        }

        // Compares against the id saved in onCreate; any call from another thread fails loudly
        // here instead of racing with the single-threaded XMPP work.
        if (Thread.currentThread().getId() != mHandlerThreadId) {
            // Throw an exception, so we can know if there's some border
            // case we're not considering.
            throw new IllegalThreadStateException();
        }

        String action = intent.getAction();

        // Read before any action is handled, so TOGGLE and NETWORK_STATUS_CHANGED decide from the
        // state as it was when this Intent arrived.
        int initialState = getConnectionStatus();

        if (action.equals("com.zaltetro.lib.action.CONNECT")) {
            KFLog.d("ACTION_CONNECT");   
            // The code requests state 3 to connect and state 1 to disconnect, as the DISCONNECT
            // branch below shows.
            sXmppManager.xmppRequestStateChange(3);

        } else if(action.equals("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID")){
            KFLog.d("ACTION_KEFU_LOGIN_WITH_OPENUDID");
            sXmppManager.LoginWithOpenUDID();

        } else if(action.equals("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID")){
            KFLog.d("ACTION_KEFU_LOGIN_WITH_USERID");
            final String username = intent.getStringExtra("username");
            sXmppManager.LoginWithUsername(username);

        } else if (action.equals("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD"))
        {
            final String username = intent.getStringExtra("username");
            final String password = intent.getStringExtra("password");
            sXmppManager.registerWithUsernameAndPassword(username, password);

        } else if (action.equals("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD"))
        {
            final String username = intent.getStringExtra("username");
            final String password = intent.getStringExtra("password");
            sXmppManager.loginWithUsernameAndPassword(username, password);
        }
        else if (action.equals("com.zaltetro.lib.action.DISCONNECT")) {
            KFLog.d("ACTION_DISCONNECT");
            sXmppManager.xmppRequestStateChange(1);
        } else if (action.equals("com.zaltetro.lib.action.TOGGLE")) {
            // Maps the current state to the opposite target: states 1 and 4 request 3, while
            // states 2, 3, 5 and 6 request 1. For example, state 5 leads to a request for 1; any
            // other value is only logged.
            switch (initialState) {
                case 1:
                case 4:
                    sXmppManager.xmppRequestStateChange(3);
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                    sXmppManager.xmppRequestStateChange(1);
                    break;
                default:
                    KFLog.d("Unkown initialState while handling"
                            + "com.zaltetro.lib.action.TOGGLE");
            }
        } else if (action.equals("com.zaltetro.lib.action.NETWORK_STATUS_CHANGED")) {
            // Defaults are false, true and true, so an Intent without these extras counts as
            // "network up, unchanged" and cannot trigger a pause.
            boolean networkChanged = intent.getBooleanExtra("networkChanged", false);
            boolean connected = intent.getBooleanExtra("connected", true);
            boolean connectedOrConnecting = intent.getBooleanExtra("connectedOrConnecting", true);

            // The first matching case wins. With connectedOrConnecting false and state 2, it
            // requests 6. With connected true and state 5, it requests 3. With networkChanged
            // true, both flags true and state 3, the first two tests fail and the third branch
            // runs.
            if (!connectedOrConnecting && (initialState == 3 || initialState == 2)) {
                // if there is no network, and we are connected or connecting, go into pause
                sXmppManager.xmppRequestStateChange(6);
            } else if (connected && (initialState == 5 || initialState == 6)) {
                // if the network is available now, and we are paused/pausing, then connect
                sXmppManager.xmppRequestStateChange(3);
            } else if (networkChanged && initialState == 3) {
                // if the network is changed, and we are connected, reconnect
                sXmppManager.xmppRequestStateChange(1);
                // Reconnects by requesting state 1 and then state 3, in that order, on the same
                // thread.
                sXmppManager.xmppRequestStateChange(3);
            }
        }

        // Starts a second, separate chain with a plain if, so every action is tested here too; the
        // action strings differ from those above, so each action is handled at most once.
        if (action.equals("com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE")) {
            final String workgroupString = intent.getStringExtra("workgroupname");
            final String bodyString = intent.getStringExtra("body");
            final String agentNameString = intent.getStringExtra("agentname");
            final String msgPacketIdString = intent.getStringExtra("msgpacketid");
            final String sessionidString = intent.getStringExtra("sessionid");
            final String typeString = intent.getStringExtra("type");
            
            // Forwards all six extras as given; the packet id and session id go to the manager
            // without being checked here.
            sXmppManager.sendMessage(workgroupString, bodyString, agentNameString, msgPacketIdString, sessionidString, typeString);
        }
        else if (action.equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED")) {

            // The wake lock covers the notification and the download start; it is released at the
            // end of this branch.
            maybeAquireWakelock();

            String bodyString = intent.getStringExtra("body");
            String voiceurlString = intent.getStringExtra("voiceurl");
            String workgroupname = intent.getStringExtra("from");
            // 如果是新消息，则(声音、震动)提示
            // 每个工作组是否显示新消息提示
            if(null == KFChatActivity.getInstance() && sSettingsManager.getIfShowNotification(workgroupname)){
                String newtext = "";

                // Counts as voice when the trimmed voiceurl starts with "http" and ends with
                // ".amr" or ".wav"; the notification then shows the localized zaltetro_voice text
                // instead of the body.
                if(voiceurlString != null && voiceurlString.trim().startsWith("http") && (voiceurlString.trim().endsWith(".amr") || voiceurlString.trim().endsWith(".wav"))){
                    newtext = getString(KFResUtil.getResofR(this).getString("zaltetro_voice"));

                    displayMessageNotification(newtext, workgroupname);
                }
                else if(bodyString != null
                        && bodyString.trim().startsWith("<img")){
                    newtext = getString(KFResUtil.getResofR(this).getString("zaltetro_picture"));

                    displayMessageNotification(newtext, workgroupname);
                }
                else{
                    // Any other message shows the raw body, which can be null if the extra is
                    // missing.
                    displayMessageNotification(bodyString, workgroupname);
                }
            }

            // 启动下载录音
            {
                KFLog.d(voiceurlString);
                // Repeats the voice test used for the notification, so KFDownloadService starts
                // for every voice message, whether or not a notification was shown.
                if(voiceurlString != null && voiceurlString.trim().startsWith("http") && (voiceurlString.trim().endsWith(".amr") || voiceurlString.trim().endsWith(".wav"))){
                    Intent itDownloader = new Intent(this, KFDownloadService.class);
                    itDownloader.putExtra("flag", "start");
                    // The message body is passed as the save path for the downloaded voice file.
                    itDownloader.putExtra("fileSavePath", bodyString);
                    itDownloader.putExtra("fileurl", voiceurlString);
                    startService(itDownloader);
                }
            }
            
            // Pairs with the maybeAquireWakelock call at the top of this branch.
            sPowerManagerWakeLock.release();
        }
        else if(action.equals("com.zaltetro.lib.action.kefu.CHECK_ONLINE")){
            KFLog.d("ACTION_KEFU_CHECK_KEFU_IS_ONLINE");
            final String workgroupName = intent.getStringExtra("workgroupname");
            sXmppManager.checkKeFuIsOnline(workgroupName);
        }
        else if(action.equals("com.zaltetro.lib.action.kefu.QUERY_FAQ")){
            KFLog.d("ACTION_KEFU_QUERY_FAQ");
            final String workgroupName = intent.getStringExtra("workgroupname");
            sXmppManager.queryFAQ(workgroupName);
        }
        else if(action.equals("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS")){
            final String sectionId = intent.getStringExtra("sectionid");
            sXmppManager.queryFAQItems(sectionId);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String nickname = intent.getStringExtra("nickname");
            sXmppManager.joinChatSession(workgroupName, nickname);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            KFLog.i("ACTION_KEFU_ROBOT_JOIN_CHAT:" + "workgroupName: " + workgroupName);
            sXmppManager.robotJoinChat(workgroupName);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String questionid = intent.getStringExtra("questionid");
            KFLog.i("ACTION_KEFU_ROBOT_QUERY_ANSWER:" + "workgroupName: " + workgroupName
            		                       + ",questionid:" + questionid);
            sXmppManager.robotQueryAnswer(workgroupName, questionid);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String msgString = intent.getStringExtra("msg");
            KFLog.i("ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG:" + "workgroupName: " + workgroupName
            		                       + ",msgString:" + msgString);
            sXmppManager.robotQueryAnswerBymsg(workgroupName, msgString);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String questionid = intent.getStringExtra("questionid");
            final String rate = intent.getStringExtra("rate");
            sXmppManager.robotRateAnswer(workgroupName, questionid, rate);
        }
        else if(action.equals("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String agentname = intent.getStringExtra("agentname");
            final String msgpacketid = intent.getStringExtra("msgpacketid");
            sXmppManager.ackMessageReceived(workgroupName, agentname, msgpacketid);
        }else if(action.equals("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String nickname = intent.getStringExtra("nickname");
            final String thread = intent.getStringExtra("thread");
            sXmppManager.leaveChatSession(workgroupName, nickname, thread);
        }
        else  if(action.equals("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String nickname = intent.getStringExtra("nickname");
            final String thread = intent.getStringExtra("thread");
            sXmppManager.closeChatSession(workgroupName, nickname, thread);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_QUERY_MENU")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            sXmppManager.requestMenu(workgroupName);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_RATE_AGENT")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String agentnameString = intent.getStringExtra("agentname");
            final String rate = intent.getStringExtra("rate");
            final String commentString = intent.getStringExtra("comment");
            sXmppManager.rateAgent(workgroupName, agentnameString, rate, commentString);
        }
        else if(action.equals("com.zaltetro.lib.action.KEFU_RATE_AGENT5")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String sessionid = intent.getStringExtra("sessionid");
            final String nickname = intent.getStringExtra("nickname");
            final String agentname = intent.getStringExtra("agentname");
            final String rate = intent.getStringExtra("rate");
            final String comment = intent.getStringExtra("comment");
            sXmppManager.rateAgent5(workgroupName, sessionid, nickname, agentname, rate, comment);
        }
        else if(action.equals("com.zaltetro.lib.action.MSG_PRE_KNOWBACK")){
            final String workgroupname = intent.getStringExtra("workgroupname");
            final String agentjid = intent.getStringExtra("agentjid");
            final String content = intent.getStringExtra("content");
            sXmppManager.msgPreKnowBack(workgroupname, agentjid, content);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_NICKNAME")){
            final String nicknameString = intent.getStringExtra("nickname");
            sXmppManager.updateTagNickname(nicknameString);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_SEX")){
            final String sex = intent.getStringExtra("sex");
            sXmppManager.updateTagSex(sex);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE")){
            final String language = intent.getStringExtra("language");
            sXmppManager.updateTagLanguage(language);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_CITY")){
            final String city = intent.getStringExtra("city");
            sXmppManager.updateTagCity(city);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_PROVINCE")){
            final String province = intent.getStringExtra("province");
            sXmppManager.updateTagProvince(province);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_COUNTRY")){
            final String country = intent.getStringExtra("country");
            sXmppManager.updateTagCountry(country);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_OTHER")){
            final String other = intent.getStringExtra("other");
            sXmppManager.updateTagOther(other);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_MOBILE")){
            final String mobile = intent.getStringExtra("mobile");
            sXmppManager.updateTagMobile(mobile);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_QQ")){
            final String qq = intent.getStringExtra("qq");
            sXmppManager.updateTagQQ(qq);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_EMAIL")){
            final String email = intent.getStringExtra("email");
            sXmppManager.updateTagEmail(email);
        }
        else if(action.equals("com.zaltetro.lib.action.UPDATE_DEVICE_INFO")){
            KFLog.d("ACTION_KEFU_UPDATE_DEVICE_INFO");
            sXmppManager.updateDeviceInfo();
        }
        else if(action.equals("com.zaltetro.lib.action.UPDATE_USER_LOGINTIME")){
            KFLog.d("ACTION_KEFU_UPDATE_USER_LOGINTIME");
            sXmppManager.updateUserLoginTime();
        }
        else if(action.equals("com.zaltetro.lib.action.LEAVE_MESSAGE")){
            final String workgroupName = intent.getStringExtra("workgroupname");
            final String mobile = intent.getStringExtra("mobile");
            final String content = intent.getStringExtra("content");
            // The extra named "reply" is passed on as the reply type.
            final String replyType = intent.getStringExtra("reply");
            sXmppManager.leaveMessage(workgroupName, mobile, content, replyType);
        }
        else if(action.equals("com.zaltetro.lib.action.SEND.VOICE_PICTURE")){
            // Only posts a local notification about sending a voice message or picture; no XMPP
            // call is made in this branch.
            maybeAquireWakelock();

            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            String toUser = intent.getStringExtra("to");   
            displaySendingVoicePictureNotification(title, content, toUser);
            
            sPowerManagerWakeLock.release();
        }
        else if (action.equals("com.zaltetro.lib.action.SEND")) {
            // The xmppMsg extra is cast to XmppMsg, so the sender must have put a serialized
            // XmppMsg under that key.
            sXmppManager.send((XmppMsg) intent.getSerializableExtra("xmppMsg"), intent.getStringExtra("to"), intent.getStringExtra("type"));
        }
        else if (action.startsWith("com.zaltetro.lib.action.im.")) {
            // Every action with the im. prefix goes to handOnIMAction; anything left unmatched
            // falls through without effect.
            handOnIMAction(action, intent);
        }
        else if (action.equals("com.zaltetro.lib.action.kefu.SET_VISITOR_NICKNAME")) {
            // The nickname is saved in local settings first and then sent to the server as a user
            // tag.
            KFSettingsManager.getSettingsManager(this).setNickname(intent.getStringExtra("nickname"));
            sXmppManager.updateTagNickname(intent.getStringExtra("nickname"));
        }
        else if (action.equals("com.zaltetro.lib.action.kefu.SET_VCARD_FIELD")) {
            // Sets a vCard field the same way as im.SET_VCARD_FIELD, and likewise sends no answer
            // broadcast.
            XmppVCard.getInstance(this).setField(intent.getStringExtra("key"), intent.getStringExtra("value"));
        }

        // stopSelfResult stops the service only if what equals the latest start id. For example,
        // with start ids 5 and 6 both queued and status 1, handling 5 returns false and handling 6
        // returns true, so Intents still in the queue keep the service alive.
        if (getConnectionStatus() == 1) {
            if (stopSelfResult(what)) {
                KFLog.d("service is stopping because we are disconnected and no pending intents exist");
            } else {
                KFLog.d("we are disconnected, but more pending intents to be delivered - service will not stop");
            }
        }
    }

    /**
     * The im.* actions of KFIMInterfaces, handed to XmppBuddies, XmppBlacklist and XmppVCard. The
     * answer of a query goes out as a broadcast of the same action with the extra "result"; the
     * friend list goes out as XMPP.PRESENCE_CHANGED, once, as XmppBuddies.retrieveFriendList sends it.
     */
    private void handOnIMAction(String action, Intent intent) {
        // Strips the shared prefix, so "com.zaltetro.lib.action.im.IS_BLOCKED" becomes
        // "IS_BLOCKED", and matches the rest exactly; an unknown name does nothing.
        String name = action.substring("com.zaltetro.lib.action.im.".length());
        String friendName = intent.getStringExtra("friendname");
        String username = intent.getStringExtra("username");
        String key = intent.getStringExtra("key");
        XmppVCard vCard = XmppVCard.getInstance(this);
        // Stays null for the actions that only perform work (add, block, unblock, get friends, set
        // field, set avatar) and whenever a query returns null, and in both cases no answer is
        // broadcast.
        Object result = null;
        if (name.equals("ADD_FRIEND")) XmppBuddies.addFriend(friendName);
        else if (name.equals("REMOVE_FRIEND")) result = XmppBuddies.removeFriend(friendName);
        else if (name.equals("IS_FOLLOWED")) result = XmppBuddies.isFollowed(friendName);
        else if (name.equals("GET_FRIENDS")) XmppBuddies.getInstance(this).retrieveFriendList();
        else if (name.equals("BLOCK_USER")) XmppBlacklist.addUserToBlackList(username);
        else if (name.equals("UN_BLOCK_USER")) XmppBlacklist.removeUserFromBlackList(username);
        else if (name.equals("IS_BLOCKED")) result = XmppBlacklist.isUserExistInPrivacyList(username);
        else if (name.equals("GET_VCARD_FIELD")) result = vCard.getField(key);
        else if (name.equals("GET_FRIEND_VCARD_FIELD")) result = vCard.getOtherField(key, username);
        else if (name.equals("SET_VCARD_FIELD")) vCard.setField(key, intent.getStringExtra("value"));
        else if (name.equals("GET_HEAD_IMAGE")) result = vCard.getVCard();
        else if (name.equals("GET_FRIEND_HEAD_IMAGE")) result = vCard.getOthersVCard(username);
        else if (name.equals("SET_HEAD_IMAGE")) vCard.setAvatar(intent.getStringExtra("path"));
        if (result != null) {
            Intent answer = new Intent(action);
            // String.valueOf turns a Boolean answer into "true" or "false" and any other object
            // into its toString form.
            answer.putExtra("result", String.valueOf(result));
            // Setting the package limits delivery of the answer to receivers in this app.
            answer.setPackage(getPackageName());
            sendBroadcast(answer);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ROUTINES: XMPP HANDLING
    // /////////////////////////////////////////////////////////////////////////

    private void setupXmppManagerAndCommands() {

        // Reconnects after a drop. A missing new_state extra defaults to 1, so it is treated as a
        // disconnect, and during a logout nothing is restarted.
        sXmppConChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int newState = intent.getIntExtra("new_state", 1);
                
                if(!KFAPIs.IS_LOGOUT && newState == 1){
                    // The received Intent itself is reused, so its extras travel along with the
                    // new CONNECT action and target.
                    Intent reconnect_intent = intent;
                    reconnect_intent.setClass(KFMainService.this, KFMainService.class);
                    reconnect_intent.setAction("com.zaltetro.lib.action.CONNECT");

                    KFMainService.this.startService(reconnect_intent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED");
        // Registered before KFXmppManager.getInstance runs, so it is already listening for any
        // CONNECTION_CHANGED the manager sends from then on.
        registerReceiver(sXmppConChangedReceiver, intentFilter);

        // Init manager
        sXmppManager = KFXmppManager.getInstance(this, sSettingsManager);
    }

    /**
     * Builds a custom RemoteViews notification with the app name, a local HH:mm:ss timestamp and
     * the text, and makes a tap open KFChatActivity for the sender's workgroup.
     */
    private void displayMessageNotification(String bodyString, final String fromuser) {
        KFLog.i("workgroupname: " + fromuser);
        
        String text = bodyString;

        String tickerText = getString(KFResUtil.getResofR(this).getString("zaltetro_notification_ticker"));
        String title = getString(KFResUtil.getResofR(this).getString("app_name"));
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String timestamp = sdf.format(new Date());

        RemoteViews contentView = new RemoteViews(this.getPackageName(),
        		KFResUtil.getResofR(this).getLayout("zaltetro_notification_contentview"));

        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_title"),
        		title);

        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_timestamp"),
        		timestamp);

        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_content_body"),
                text);


        Intent chat_intent = new Intent(this, KFChatActivity.class);
        chat_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //  fromuser格式：comId_workgroupname
        String comId = "";
        String workgroupnameTemp = "";
        // Splits at the first underscore: "12_sales" gives comId "12" and workgroup "sales",
        // "a_b_c" gives "a" and "b_c", and a value with no underscore leaves both empty.
        if(fromuser.contains("_")){
        	int startPos = fromuser.indexOf("_");
        	comId = fromuser.substring(0, startPos);
        	workgroupnameTemp = fromuser.substring(startPos + 1);
        }
        
        chat_intent.putExtra("comId", comId);
        chat_intent.putExtra("workgroup", workgroupnameTemp);
        // The chat window title, the initial message count and the menu flag come from fields of
        // the settings manager.
        chat_intent.putExtra("title", sSettingsManager.m_chatWinTitleString);
        chat_intent.putExtra("count", sSettingsManager.m_initShowMessageCount);
        chat_intent.putExtra("menu", sSettingsManager.m_showMenu);
        // Every message notification uses request code 0 with an Intent to the same activity, and
        // FLAG_UPDATE_CURRENT replaces the extras, so the newest call decides the extras that the
        // shared PendingIntent carries.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, chat_intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification = new Notification();
        notification.icon = KFResUtil.getResofR(this).getDrawable("zaltetro_notification_icon");
        notification.tickerText = tickerText;
        notification.when = System.currentTimeMillis();
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;

        // Using the sender's hashCode as the id keeps one notification per sender, and each new
        // message replaces the previous one.
        sendNotification(fromuser.hashCode(), notification);
    }

    /**
     * Chooses sound and vibration from the settings outside quiet time and lights only inside it,
     * then adds a blue LED and auto-cancel. The test assumes a window that wraps past midnight:
     * with the 23:30 to 7:30 defaults, 12:00 and 23:10 and 07:45 are outside quiet time, while
     * 23:30, 03:00 and 07:30 are inside it.
     */
    public void sendNotification(int unique_id, Notification notif) {
        Calendar cal = Calendar.getInstance();

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int quiet_start_hour = sSettingsManager.getInt("quiet_time_start_hour", 23);
        int quiet_start_minute = sSettingsManager.getInt("quiet_time_start_minute", 30);
        int quiet_stop_hour = sSettingsManager.getInt("quiet_time_stop_hour", 7);
        int quiet_stop_minute = sSettingsManager.getInt("quiet_time_stop_minute", 30);

        if ((hour < quiet_start_hour && hour > quiet_stop_hour)
                || (hour == quiet_start_hour && minute < quiet_start_minute)
                || (hour == quiet_stop_hour && minute > quiet_stop_minute)) {
            // In not quiet time
            if (sSettingsManager.getBoolean("new_message_vibrate", true)
                    && sSettingsManager.getBoolean("new_message_voice", true)) {
                // Both settings default to true, so an unset preference gives both vibration and
                // sound.
                notif.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
            } else if (sSettingsManager.getBoolean("new_message_vibrate", true)) {
                notif.defaults = Notification.DEFAULT_VIBRATE;
            } else if (sSettingsManager.getBoolean("new_message_voice", true)) {
                notif.defaults = Notification.DEFAULT_SOUND;
            } else {
                notif.defaults = Notification.DEFAULT_LIGHTS;
            }
        } else {
            // In quiet time
            notif.defaults = Notification.DEFAULT_LIGHTS;
        }

        // The LED blinks blue for one second on and one second off, and FLAG_AUTO_CANCEL removes
        // the notification when it is tapped.
        notif.ledARGB = Color.BLUE;
        notif.ledOnMS = 1000;
        notif.ledOffMS = 1000;
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        sNotificationManager.notify(unique_id, notif);
    }
    
    
    /**
     * Sets no sound or vibration defaults and assigns flags outright. A tap opens KFChatActivity
     * with only the workgroup extra, taken from the "to" extra.
     */
    private void displaySendingVoicePictureNotification(String title, String content, String toUser){
        Notification notification = new Notification();
        notification.icon = KFResUtil.getResofR(this).getDrawable("zaltetro_notification_icon");
        notification.tickerText = content;
        notification.when = System.currentTimeMillis();
        
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        Intent notificationIntent = new Intent(this, KFChatActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        notificationIntent.putExtra("workgroup", toUser);

       //创建PendingIntent作为设置递延运行的Activity
        PendingIntent contentIntent = PendingIntent.getActivity(this,0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.contentIntent = contentIntent;
       //把Notification传递给NotificationManager
        int id = 123456;
        // A fixed id means each new sending notification replaces the previous one.
        sNotificationManager.notify(id, notification);
    }
    

    // ///////////////////////////////////////////////////////////////////////
    // ROUTINES: POST CONNECTION STATUS BROADCAST
    // ///////////////////////////
    
    // 重要：登录的整套机制都依赖于连接状态，因此它非常重要~
    public int getConnectionStatus() {
        // Before the first Intent is handled, and after onDestroy, no manager exists, so the
        // status reads as 1; the TOGGLE branch and the stop check then treat the service as
        // disconnected.
        if (sXmppManager == null)
            return 1;
        
        return sXmppManager.getConnectionStatus();
    }

    // ///////////////////////////////////////////////////////////////////////
    // ROUTINES: ANDROID STUFF
    // ///////////////////////////////////////////////////////////

    
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder, which hands back this instance.
        return mBinder;
    } 

    /** Handler thread to use our own Looper than the main thread's. */
    private final class ServiceHandler extends Handler {
        /**
         * Binding to the given looper makes handleMessage run on that looper's thread, which is
         * the service thread created in onCreate.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unpacks what sendToServiceHandler stored: the Intent from obj and the start id from
            // arg1.
            onHandleIntent((Intent) msg.obj, msg.arg1);
        }
    };

    // //////////////////////////////////////////////////////////////////////////
    // THREADING MODEL
    // ////////////////////////////////////////////////////

    private long mHandlerThreadId;
}
