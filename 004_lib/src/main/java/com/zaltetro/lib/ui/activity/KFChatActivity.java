/*
 * Runs a customer-service chat screen for one workgroup, passed in the "workgroup" extra. It shows
 * a pull-to-refresh list backed by messageList, which is loaded from the local message store, and
 * lets the user send text with inline emotions, hold-to-record voice clips, and picked or captured
 * photos. chatReceiver handles broadcasts that update the screen: queue status, agent offline or
 * joined, robot answers, delivery acks, menu data and session close. The shared flags robotMode,
 * agentName, agentJoined, chatClosed and firstVisit decide whether the screen waits for an agent,
 * talks to the robot, and how the back key leaves. onStart registers the broadcast receivers and
 * onStop and onDestroy unregister them; onResume rebuilds the adapter from the current list.
 */
package com.zaltetro.lib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorder.OnStateChangedListener;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.ChatMessageAdapter;
import com.zaltetro.lib.ui.adapter.EmotionPagerAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.ui.widgets.KFRateDialog;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFEmotionMaps;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面
 */
public class KFChatActivity extends Activity implements OnPageChangeListener, OnClickListener, OnTouchListener, OnItemClickListener, OnStateChangedListener{


	/**
	 * Per-workgroup store of the current agent name and the local username. The agent name
	 * "visitor" is used throughout as the mark for "no agent has taken this chat yet".
	 */
	KFSettingsManager settingsManager;
	
	private Button backButton;
	private TextView titleTextView;
	private ImageButton rightButton;
	
	RelativeLayout progressLayout;
	ProgressBar progressBar;
	TextView progressTextView;
	private Button gotoFaqButton;
	
	/**
	 * Public so code outside the activity can reach it through the static instance. The list shows
	 * messageList, and pulling down loads a larger page of history from the database.
	 */
	public KFPullToRefreshListView messageListView;
	
	/**
	 * Hidden in initViews. Its label is switched between the robot and the human-agent captions
	 * whenever robotMode changes.
	 */
	Button showMenuButton;
	private Button hideMenuButton;
	
	private Button voiceButton;
	private EditText inputEditText;
	private Button recordVoiceButton;
	private Button emotionButton;
	Button plusButton;
	
	Button menuButton1;
	Button menuButton2;
	Button menuButton3;
	
	private ImageButton pickPictureButton;
	private ImageButton takePictureButton;
	private ImageButton showFaqButton;
	private ImageButton rateButton;
	
	private RelativeLayout bottomInputBar;
	private LinearLayout bottomMenuBar;
	
	private LinearLayout voiceRecordHintView; // 录音时的popupview，包含了所有的录音时的图标和文本层，提示层（'手指上滑'） 和取消层（'松开手指取消录音')
	private LinearLayout voiceRecordHintLayout;
	private LinearLayout voiceRecordCancelLayout;
	private LinearLayout voiceRecordTextLayout;
	private LinearLayout voiceRecordTextCancelLayout;
	private ImageView voiceRecordAmplitudeImage; // 录音的音量图片
	
	public RelativeLayout emotionLayout;
	private ViewPager emotionViewPager;
	private EmotionPagerAdapter emotionPagerAdapter;
	
	private KFEmotionMaps emotionMaps;
	
	/**
	 * Index of the emotion page last reported by onPageSelected. onItemClick multiplies it by 21
	 * to turn a cell position on the current page into a global emotion index.
	 */
	private int currentEmotionPage;
	private ImageView pageIndicator1;
	private ImageView pageIndicator2;
	private ImageView pageIndicator3;
	private ImageView pageIndicator4;
	private ImageView pageIndicator5;
	
	public RelativeLayout plusLayout;
	
	public RelativeLayout productInfoLayout;
	public ImageView productInfoImage;
	public TextView productInfoIntro;
	public TextView productPriceText;
	public Button productSendButton;
	
	/**
	 * Taken from the "workgroup" extra. It keys every database query, every agent-name lookup in
	 * settings, and the filters that drop broadcasts meant for another workgroup.
	 */
	String workgroupName;
	
	private String chatTitle;
	
	String productName;
        
    //是否请求菜单
    private Boolean showMenu; 
        
    //如果接入机器人客服模式，则设置为true，否则为false
    Boolean robotMode;
	        
    //initial message count in a single session for the workgroup 
    private int initialMessageCount;
    
    /**
     * Filled only when the "bitmapbundle" extra is present; otherwise both stay null and are
     * passed as null to each new ChatMessageAdapter.
     */
    private Bitmap kefuAvatarBitmap;
    private Bitmap userAvatarBitmap;
    
	public ChatMessageAdapter chatAdapter;
	
	/**
	 * The same list object is handed to the adapter, so any add or clear must be followed by
	 * notifyDataSetChanged. A pull-to-refresh replaces the list object, and a new adapter is then
	 * built around the new list.
	 */
	ArrayList messageList;
	KFMessageHelper messageHelper;
	/**
	 * Page size for history loads: the larger of the "count" extra and 5. A refresh asks for the
	 * current list size plus this many rows.
	 */
	int messageLoadCount;

    private long backPressInterval = 2*1000; // 两次按下返回键的时间间隔为2S
    /**
     * Starts at 0, so the first back press after the first message always lands outside the 2 s
     * window and only shows the hint toast.
     */
    private long lastBackPressTime = 0;
	
	/**
	 * Drives voiceTimerTask while a voice clip is being recorded. uiHandler is a separate handler
	 * used for the visitor wait countdown.
	 */
	Handler handler = new Handler();
    
    /**
     * Set in onPause and read in onResume, so the recorder is reset once after each pause before
     * its state is synced with the service.
     */
    private boolean recorderNeedsReset = false;

    KFRecorder recorder;
    
    private RecorderReceiver recorderReceiver;

    private boolean keepRecorderOnPause = false;

    private String recordErrorMessage = null;
    /**
     * -1 means no size limit. The value is restored from the "recorder_state" bundle in onCreate
     * and saved back in onSaveInstanceState.
     */
    private long maxRecordFileSize = -1;
    
    private KFRemainingTimeCalculator remainingTimeCalculator;
    /**
     * Built on each ACTION_DOWN as username + "_to_" + workgroup + "_" + timestamp. The file is
     * later renamed with the duration appended.
     */
    private String voiceFileBaseName;
    private String photoFileBaseName;
    
    /**
     * Wall-clock millisecond stamps taken at ACTION_DOWN and ACTION_UP. The difference, in whole
     * seconds, becomes recordDuration.
     */
    private long recordStartTime;
    private long recordEndTime;
    private int recordDuration;
	
    
    // 选择相片后的返回值标志 
    public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: 1 for the
     * camera, 2 for the gallery, 3 for the session-details screen.
     */
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    public static final int START_SETTINGS_ACTIVITY = 3;

    //保存图片的路径
    private String picturePath;
    
    /**
     * Holds the camera output file URI set in takePicture, and is overwritten with the gallery URI
     * when a picture is picked.
     */
    private Uri photoUri;
    
    String agentName;
    
    /**
     * Set to true whenever the user leaves. The robot-answer branches of chatReceiver then drop
     * any answers that still arrive.
     */
    Boolean chatClosed;
    
    /**
     * Set to true once the waiting state is over, whether an agent reply, a robot answer, an
     * offline notice or an exit ended it. Each path that sets it also hides progressLayout.
     */
    Boolean agentJoined;
    
    
    /**
     * Stays true until onMessageReceived sees a message with an agent name. While it is true, back
     * and the title-bar back button finish the screen at once, with no close request.
     */
    Boolean firstVisit; // first visit to chat room
    
    /**
     * Countdown for visitorWaitTask, set to 30 in onCreate when no agent is assigned.
     */
    int waitSeconds;
    
    Handler uiHandler = new Handler();
    
    /**
     * Menu titles and URLs start as empty strings and are filled only by a WORKGROUP_REQUEST_MENU
     * broadcast whose workgroupJID starts with this workgroup. The menu buttons open whatever
     * values are current.
     */
    String menu1Title;
    String menu1Url;
    
    String menu2Title;
    String menu2Url;
    
    String menu3Title;
    String menu3Url;
    
	/**
	 * Kept in a field and reset to null when its OK button is pressed. Each offline or no-agent
	 * broadcast builds a new one.
	 */
	AlertDialog.Builder confirmDialogBuilder;
	AlertDialog.Builder exitDialogBuilder;
	
	
	/**
	 * Static handle to the live chat screen, set in onCreate and cleared in onDestroy, so outside
	 * callers get null once the screen is gone.
	 */
	public static KFChatActivity instance = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, like every id, string and drawable below, is resolved by resource name
		// through KFResUtil rather than through generated R constants.
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfvip_chat"));
		
		emotionMaps = new KFEmotionMaps(this);
		settingsManager = KFSettingsManager.getSettingsManager(this);
		messageHelper = KFMessageHelper.getMessageHelper(this);
		
		chatClosed = false;
		agentJoined = false;
		firstVisit = true;
		
		instance = this;
		
        // The activity registers itself as the recorder's state listener. Both callbacks,
        // onStateChanged and onError, are empty below.
        recorder = new KFRecorder(this);
        recorder.setOnStateChangedListener(this);
        
        recorderReceiver = new RecorderReceiver();
        
        remainingTimeCalculator = new KFRemainingTimeCalculator();
        
        // Restores the recorder from the bundle that onSaveInstanceState writes. max_file_size
        // falls back to -1 (no limit) if it is missing.
        if (savedInstanceState != null) {
            Bundle recorderState = savedInstanceState.getBundle("recorder_state");
            if (recorderState != null) {
                this.recorder.restoreState(recorderState);
                maxRecordFileSize = recorderState.getLong("max_file_size", -1);
            }

        }
		
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		workgroupName = getIntent().getStringExtra("workgroup");
		
        chatTitle = getIntent().getStringExtra("title");                    
        productName = getIntent().getStringExtra("product");
        
        //是否请求菜单
        showMenu = getIntent().getBooleanExtra("menu", false);               
        //是否接入机器人客服，如果是，则设置为true，否则为false
        robotMode = getIntent().getBooleanExtra("robot", false);               
        
        // Clamps negative counts to 0, then sets the page size to at least 5. For example, count
        // -3 becomes 0 with a page size of 5, and count 12 stays 12 with a page size of 12.
        initialMessageCount = getIntent().getIntExtra("count", 0);
        initialMessageCount = initialMessageCount >= 0 ? initialMessageCount :0; 
        messageLoadCount = initialMessageCount >= 5 ? initialMessageCount : 5;  // 每次至少加载5条消息
        
        // Avatars come in a nested bundle. Without it, both bitmaps stay null.
        Bundle mybundle=getIntent().getBundleExtra("bitmapbundle");
        if(mybundle!=null)
        {
        	kefuAvatarBitmap=(Bitmap)mybundle.getParcelable("kefuavatarbitmap"); 
        	userAvatarBitmap=(Bitmap)mybundle.getParcelable("useravatarbitmap");
        }
		
        // Reads the agent saved for this workgroup. The "visitor" value chosen here picks the
        // waiting path below.
        agentName = settingsManager.getAgentname(workgroupName);
        
        // Empty strings, not null, so the menu buttons put non-null extras into the browser intent
        // even before any menu broadcast arrives.
        menu1Title = "";
        menu1Url = "";
        
        menu2Title = "";
        menu2Url = "";
        
        menu3Title = "";
        menu3Url = "";
    	
		// Must run before the branches below, because they touch progressLayout and
		// messageListView.
		initViews();
		
		//initial network state
		if (!KFNetworkUtils.isNetConnected(this)) {
			// Only warns; the screen still opens and the wait or robot join still starts.
			Toast.makeText(getApplicationContext(),
					KFResUtil.getResofR(this).getString("zaltetro_network_disconnected"), Toast.LENGTH_LONG).show();
		}
		
        //聊天页面建立之前请求菜单
        if(showMenu)
        {
        	// 请求菜单
    	    KFAPIs.requestMenu(workgroupName, this);
        }
        
		//check if visitor is waiting for agent.
		if(agentName.equals("visitor"))
		{
			// visitorWaitTask decrements before it displays, so the first text shows 29s. The
			// robot takes over when the counter reaches 0, about 30 posts later.
			waitSeconds = 30;// waiting 30 seconds
			
			// In robot mode the robot is joined at once and the waiting panel is hidden; otherwise
			// the one-second countdown starts on the main looper.
			if (robotMode)
			{
				KFAPIs.robotJoinChat(workgroupName, this);
				progressLayout.setVisibility(View.GONE);
			}
			else 
			{
				uiHandler.post(visitorWaitTask);
			}
			
			// With a count of 0 no history is shown; otherwise exactly initialMessageCount rows
			// are loaded, not the clamped page size.
			if(initialMessageCount == 0)
			{
				// count为0时不显示历史消息
				messageList = new ArrayList();  
			}
			else
			{
				messageList = messageHelper.getMessages(workgroupName,0,initialMessageCount);  
			}
		}
		else
		{
			//机器人客户直接切入
			if (robotMode)
			{
				KFAPIs.robotJoinChat(workgroupName, this);
			}
			// An agent is already known for this workgroup, so no waiting is needed and a full
			// page of messageLoadCount rows is loaded.
			progressLayout.setVisibility(View.GONE);
			messageList = messageHelper.getMessages(workgroupName,0,messageLoadCount);
		}

		// The adapter holds the same messageList reference that later code appends to.
		chatAdapter = new ChatMessageAdapter(KFChatActivity.this, workgroupName, messageList, kefuAvatarBitmap, userAvatarBitmap);
		messageListView.setAdapter(chatAdapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Listens for media eject, unmount and mount events on file URIs. The receiver does
	    // nothing, and it is unregistered in onDestroy.
	    IntentFilter iFilter6 = new IntentFilter();
	    iFilter6.addAction(Intent.ACTION_MEDIA_EJECT);
	    iFilter6.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    iFilter6.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    iFilter6.addDataScheme("file");
	    registerReceiver(mediaReceiver, iFilter6);
	    
		IntentFilter filter = new IntentFilter();
		// Every action handled by chatReceiver must be added here; an action missing from this
		// filter never reaches the receiver.
		filter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
		
		filter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
		
	    //用户请求满意度评价
	    filter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
	    
	    //客服接受了会话
	    filter.addAction("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
	    
	    //用户或客服结束了会话
	    filter.addAction("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
	    
	    //用户或客服退出了会话
	    filter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
	    
	    //客服不在线
	    filter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
	    
	    //菜单
	    filter.addAction("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
	    
	    //接入会话
	    filter.addAction("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
	    
	    //消息回执
	    filter.addAction("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
	    
	    //接入机器人客服
	    filter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE");
	    //机器人客服提问
	    filter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
	    //机器人客服自动提问
	    filter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");

		// Paired with the unregisterReceiver call in onStop, so broadcasts sent while the screen
		// is stopped are not seen.
		registerReceiver(chatReceiver, filter);
	}
	
	
	/**
	 * Reposts itself every 1000 ms while waitSeconds stays above 0, showing the remaining seconds.
	 * At 0 it switches to robot mode, relabels the menu button, joins the robot and hides the
	 * waiting panel.
	 */
	Runnable visitorWaitTask = new Runnable()
	{
		public void run()
		{
			waitSeconds--;
			
			if(waitSeconds > 0)
			{
				progressTextView.setText(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_wait_for_an_agent")) + waitSeconds+"s");
				// Uses this, the same Runnable, so the countdown keeps running until the robot
				// branch stops reposting it.
				uiHandler.postDelayed(this, 1000);
			}
			else
			{
				// 超时后，默认选择机器人客服，并且菜单按钮显示为转人工
				robotMode = true;
				
		    	// Already on the main thread because uiHandler posted it; runOnUiThread then runs
		    	// the label change at once.
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			showMenuButton.setText(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_change_to_kefu")));
		    		}
				});
		    	
				// 接入机器人客户
				KFAPIs.robotJoinChat(workgroupName, KFChatActivity.this);
				
				// Hiding the panel ends the visible wait, but agentJoined is left unchanged here.
				progressLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Performs the same switch to the robot as the timeout branch of visitorWaitTask, without the
	 * countdown.
	 */
	Runnable robotJoinTask = new Runnable()
	{
		public void run()
		{
			robotMode = true;
			
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			showMenuButton.setText(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_change_to_kefu")));
	    		}
			});
	    	
			// 接入机器人客户
			KFAPIs.robotJoinChat(workgroupName, KFChatActivity.this);
			
			progressLayout.setVisibility(View.GONE);
		}
	};
	
    /**
     * Registered without a handler, so onReceive runs on the main thread. It matches the action
     * string against each registered action in turn and updates fields, the list or dialogs.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// The queue text sent by the service replaces the countdown text while the user waits.
    		if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) {
    			String content = intent.getStringExtra("content");
    			
    			//更新进度文字
    			progressTextView.setText(content);
    			
			} else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE")) {
				
				// 结束等待状态
				agentJoined = true;
				// Ends the wait before showing the no-agent dialog, so later robot answers skip
				// their own progress-hiding step.
				progressLayout.setVisibility(View.GONE);
    			
    			confirmDialogBuilder = new AlertDialog.Builder(KFChatActivity.this);
    			
    			confirmDialogBuilder.setMessage(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_offline_msg_no_agent_available"));       
    			confirmDialogBuilder.setNegativeButton(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_alertdialog_ok"), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
    						confirmDialogBuilder = null;
    					}
    			});
    			
    			// show can throw if the window is no longer valid, for example while the activity
    			// is finishing. The exception is ignored and the dialog is simply not shown.
    			try
    			{
    				confirmDialogBuilder.show();
    			}
    			catch(Exception ex)
    			{
    				;
    			}
				
			} 
    		//技能组内的客服用户请求用户进行满意度评价
   		 	else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE")) {
		   	 	// Rates whichever agent name is current at the moment the request arrives.
		   	 	showRateDialog(agentName);
    		//客服接受了会话
	    } else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE"))
	    {
	    	// Settings are written only when the JID differs from the current agentName, so a
	    	// repeated join response costs no write.
	    	Bundle extras = intent.getExtras();
	    	final String agentJID = extras.getString("agentJID");
	    	
	    	if(!agentName.equals(agentJID))
	    	{
	    		agentName = agentJID;  // 更新对方信息
	    		
			    //update settings in sharedpreference
		    	settingsManager.setAgentname(workgroupName, agentName);
		    }
			
		} else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE")) {
			
			// Checks the stored agent name rather than the field, so the wait ends only when no
			// agent has been saved for this workgroup.
			if(settingsManager.getAgentname(workgroupName).equals("visitor"))
			{
				// 结束等待状态
				agentJoined = true;
				progressLayout.setVisibility(View.GONE);
			}
			
			confirmDialogBuilder = new AlertDialog.Builder(KFChatActivity.this);
			confirmDialogBuilder.setMessage(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_agentstatus_agent_offline"));       
			confirmDialogBuilder.setNegativeButton(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_alertdialog_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						confirmDialogBuilder = null;
					}
			});

			try
			{
				confirmDialogBuilder.show();
			}
			catch(Exception ex)
			{
				;
			}
			
	    //用户或客服结束了会话
    		} else if (action.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION")) {
			
	    		// The receiver already runs on the main thread; runOnUiThread runs the rating
	    		// dialog right away.
	    		runOnUiThread(new Runnable() {
            	   public void run() {
            		   
            		   //让弹窗在ui线程中发起
            		   	showRateDialog(agentName);
            	   }
	    		});
			

		} else if(action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU"))
		{
			final Bundle extras = intent.getExtras();
			
			// Matches only this workgroup's JID. With workgroupName "sales", "sales@host" matches,
			// while "salesteam@host" does not because of the "@".
			final String requestMenuJID = extras.getString("workgroupJID");
			 
			if(requestMenuJID != null && requestMenuJID.startsWith(workgroupName + "@"))
			{
				menu1Title = extras.getString("menu1title");
				menu1Url =extras.getString("menu1url");
				
				menu2Title = extras.getString("menu2title");
				menu2Url =extras.getString("menu2url");
				
				menu3Title = extras.getString("menu3title");
				menu3Url =extras.getString("menu3url");
			}
		} else if(action.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION"))
		{
			// 聊天模式变成人工客服模式
			robotMode = false;
			
	    	// An agent accepting the session switches back to human mode, and the menu button is
	    	// relabelled with the select caption.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			showMenuButton.setText(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_change_to_select")));
	    		}
			});
		}
		else if(action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK"))
		{

			final Bundle extras = intent.getExtras();
			
			// Marks the acknowledged packet as delivered (status 2) in the database. The redraw
			// lets the adapter show the new status.
			final String packetId = extras.getString("packetId");
			
			//update local message status as delivered
			messageHelper.updateMessageSendstatus(packetId,2);
			
			//update message item on UI thread
			runOnUiThread(new Runnable() {
            	// Refreshes the visible rows; the list itself is unchanged, so any status shown
            	// must be read by the adapter, not taken from messageList.
            	public void run() {
            		//refresh list view
            		chatAdapter.notifyDataSetChanged();
            	}
	    	});

		}
		//接入机器人客服
		else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE"))
		{
	    	// The robot joined, so the menu button now offers the switch to a human agent.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			showMenuButton.setText(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_change_to_kefu")));
	    		}
			});
		}
		//机器人客服提问回答
		else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE"))
		{

			// Robot answer to a question. Both extras are read without null checks, so the service
			// must always send them.
			final Bundle extras = intent.getExtras();
			
			final String answer = extras.getString("answer");
			final String workgroupJID = extras.getString("workgroupJID");
			

			// Takes the local part of the JID, so "sales@host" becomes "sales". A JID without "@"
			// leaves an empty string, which never equals a non-empty workgroup name.
			String workgroup = "";
	    	if(workgroupJID.contains("@"))
	    	{
	    		workgroup = workgroupJID.substring(0, workgroupJID.indexOf("@"));
	    	}
	    	
	    	// Ignores answers after the user left, answers for another workgroup, and blank
	    	// answers.
	    	if(!chatClosed && workgroupName.equals(workgroup) && answer.trim().length() > 0)
			{
	    		// The first robot answer also ends the waiting state.
	    		if(!agentJoined)  
		    	{
	    			agentJoined = true;
	    			
	    			runOnUiThread(new Runnable() {
	                	public void run() {
	                		progressLayout.setVisibility(View.GONE);
	                	}
		    		});
		    	}
	    		
				// Shown as a received message (send 0) named "robot" with time "0". It is added to
				// the in-memory list only, not to the database.
				KFChatEntity uiChatMessage = new KFChatEntity();
				uiChatMessage.setDate(KFUtils.getDate());
				uiChatMessage.setName("robot");
				uiChatMessage.setSend(0); // receive
				uiChatMessage.setText(answer);
				uiChatMessage.setTime("0");
				
				messageList.add(uiChatMessage);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();
				
				KFUtils.doVibrate(getApplicationContext());
				
			}
		}
		
		//机器人客服自动提问回答
		else if(action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE"))
		{

			// Handles the answer to a message sent in robot mode through the input bar. The checks
			// and the appended row match the branch above.
			final Bundle extras = intent.getExtras();
			
			final String answer = extras.getString("answer");
			final String workgroupJID = extras.getString("workgroupJID");
			

			String workgroup = "";
	    	if(workgroupJID.contains("@"))
	    	{
	    		workgroup = workgroupJID.substring(0, workgroupJID.indexOf("@"));
	    	}
	    	
	    	if(!chatClosed && workgroupName.equals(workgroup) && answer.trim().length() > 0)
			{
	    		if(!agentJoined)  
		    	{
	    			agentJoined = true;
	    			
	    			runOnUiThread(new Runnable() {
	                	public void run() {
	                		progressLayout.setVisibility(View.GONE);
	                	}
		    		});
		    	}
	    		
				KFChatEntity uiChatMessage = new KFChatEntity();
				uiChatMessage.setDate(KFUtils.getDate());
				uiChatMessage.setName("robot");
				uiChatMessage.setSend(0); // receive
				uiChatMessage.setText(answer);
				uiChatMessage.setTime("0");
				
				messageList.add(uiChatMessage);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();
				
				KFUtils.doVibrate(getApplicationContext());
				
			}
		}
	
    }
    
};
	
    // 录音时暂停音乐播放
    private void pauseMusicPlayer() {
            // Broadcasts the pause command to the stock music player's command intent, so playback
            // does not end up in the voice clip.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            sendBroadcast(i);
     }

    /**
     * Resets the space calculator, then refuses to record when external storage is not mounted or
     * full, showing a toast through KFMainService. Otherwise it pauses music, sets the bitrate for
     * the space estimate, starts an .amr recording and applies the size limit when one is set.
     */
    @SuppressLint("InlinedApi")
    private void startRecording(String outputfileName) {
        remainingTimeCalculator.reset();
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            recordErrorMessage = getResources().getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_record_voice_insert_sdcard"));
            
            KFMainService.displayToast(recordErrorMessage, null, false);
        } else if (!remainingTimeCalculator.diskSpaceAvailable()) {
            recordErrorMessage = getResources().getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_record_voice_sdcard_full"));
            
            KFMainService.displayToast(recordErrorMessage, null, false);
        }
        else 
        {
            pauseMusicPlayer();  // 录音时暂停音乐播放
            remainingTimeCalculator.setBitRate(16384);
            
            // The output file gets the base name plus ".amr". onTouch rebuilds that same path
            // through KFFileUtils.getVoiceWritePath when it renames the clip.
            recorder.startRecording(3, outputfileName,
                    ".amr", false,
                    maxRecordFileSize);

            // A size limit exists only when a saved state restored one; with -1 the calculator
            // keeps no file-size cap.
            if (maxRecordFileSize != -1) {
                remainingTimeCalculator.setFileSizeLimit(
                        recorder.sampleFile(), maxRecordFileSize);
            }
        }
    }
    
    /**
     * 开始录制语音
     */
    private void startVoiceRecording() {
    	// The first amplitude poll runs 100 ms after recording starts, and later polls run every
    	// 200 ms.
    	startRecording(voiceFileBaseName);
        handler.postDelayed(voiceTimerTask, 100);
    }
    

    /**
     * Removes the poller first so it cannot read a stopped recorder, then stops and resets the
     * recorder and returns the meter to its quietest icon for the next recording.
     */
    private void stopVoiceRecording() {
    	handler.removeCallbacks(voiceTimerTask);
    	recorder.stop();
    	recorder.reset();
    	
		voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp1"));

    }
    
    /**
     * Reschedules itself every 200 ms until stopVoiceRecording removes it from handler.
     */
    Runnable voiceTimerTask = new Runnable() {
        @Override
        public void run() {
	        updateVoiceAmplitudeIcon();
	        handler.postDelayed(this, 200);
	    }
	};
	
	/**
	 * Maps the recorder's amplitude level to one of seven meter images: 0 shows amp1, 3 shows amp4
	 * and 6 shows amp7. Any value outside 0 to 6, larger or negative, also shows amp7.
	 */
	final void updateVoiceAmplitudeIcon()
	{
		int amp = (int) recorder.getAmplitude();

		switch (amp) {
		case 0:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
			break;
		case 1:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp2"));
			break;
		case 2:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp3"));
			break;
		case 3:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp4"));
			break;
		case 4:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp5"));
			break;
		case 5:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp6"));
			break;
		case 6:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
			break;
		
		default:
			voiceRecordAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
			break;
		}

	}


	private void initViews() {
		backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"));
		backButton.setOnClickListener(this); 
		
		
		titleTextView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
		
		// The title view keeps its layout text when no "title" extra was given.
		if(this.chatTitle != null)
		{
			titleTextView.setText(this.chatTitle);
		}
		
		rightButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn"));
		rightButton.setOnClickListener(this);

		progressLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_layout"));
		progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting"));
		
		progressTextView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting_textview"));
		gotoFaqButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button"));
		gotoFaqButton.setOnClickListener(this);
		
		productInfoLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_product_info_layout"));
		productInfoLayout.setOnClickListener(this);
		
		productInfoImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_product_info_imageview"));
		productInfoIntro = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_product_info_intro"));
		productPriceText = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_product_intro_price"));
		productSendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_product_info_sendbtn"));
		productSendButton.setOnClickListener(this);
		
		messageListView = (KFPullToRefreshListView) findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_message_content_listview"));
		// A long press on a received message (send 0) opens a menu read from a string array; its
		// first item copies the text to the clipboard. Sent messages get no menu. Returning false
		// leaves the event not consumed.
		messageListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is used directly as an index into messageList. Out-of-range
				// positions are ignored.
				if(position >= 0 && position <= messageList.size() - 1)
				{
					final KFChatEntity chatEntity = (KFChatEntity)messageList.get(position);
					if(chatEntity.getSend() == 0)  // 客服的消息
					{
						final String chatmessage = chatEntity.getText();
						
						final CharSequence[] items = getResources().getStringArray(KFResUtil.getResofR(KFChatActivity.this).getArray("zaltetro_chat_message_menu"));
					
						AlertDialog.Builder builder = new AlertDialog.Builder(KFChatActivity.this);
						builder.setItems(items, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == 0)  // 复制
								{
									ClipboardManager cm = (ClipboardManager)KFChatActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
									// The message text serves both as the clip label and as its
									// content.
									ClipData clip = ClipData.newPlainText(chatmessage, chatmessage);
								    cm.setPrimaryClip(clip);
								}
	
							}
						
						});
						
						builder.show();
					}
					
				}
				return false;
			}
			
		});

		messageListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Loads a bigger slice on a background thread: with 10 rows shown and a page size of 5 it
		// asks for 15. The result replaces the list and adapter, and the selection moves to row
		// pageSize-1 so the view stays near the old top.
		messageListView.setOnRefreshListener(new KFPullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						/**
						 * 下拉刷新：加载更多历史消息，完成后调用onRefreshComplete()
						 */
						new AsyncTask<Void, Void, ArrayList>() {
							@Override
							protected ArrayList doInBackground(Void... params) {
								try {
									// A short delay before the query, so the refresh header is
									// visible briefly even when the query is fast.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// messageList.size() is read on the worker thread while the main
								// thread may still be appending to the same list.
								return messageHelper.getMessages(workgroupName, 0, messageList.size() + messageLoadCount);  //get message from database
							}

							@Override
							protected void onPostExecute(ArrayList result) {
								// A null result keeps the old list, but the refresh header is
								// still closed below.
								if(result != null)
								{
									messageList = result;
									chatAdapter = new ChatMessageAdapter(KFChatActivity.this, workgroupName, messageList, kefuAvatarBitmap, userAvatarBitmap);
									messageListView.setAdapter(chatAdapter);
									messageListView.setSelection(messageLoadCount - 1);
								}

								// Call onRefreshComplete when the list has been refreshed.
								messageListView.onRefreshComplete();
								// Hides the soft keyboard after every refresh.
								KFUtils.showSysSoftKeybord(KFChatActivity.this, false);

								super.onPostExecute(result);

							}
						}.execute();

					}
				});
		
		showMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu"));
		showMenuButton.setOnClickListener(this);
		// Hidden from the start; its label changes in several places, but no code shown here makes
		// it visible.
		showMenuButton.setVisibility(View.GONE);

		hideMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu"));
		hideMenuButton.setOnClickListener(this);

		voiceButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice"));
		voiceButton.setOnClickListener(this);

		inputEditText = (EditText) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_edittext"));
		// Mirrors the input text into plusButton, which decides whether that button sends or opens
		// the plus panel.
		inputEditText.addTextChangedListener(inputTextWatcher);
		
		recordVoiceButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"));
		// Recording is driven by touch events in onTouch rather than by clicks.
		recordVoiceButton.setOnTouchListener(this);

		emotionButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn"));
		emotionButton.setOnClickListener(this);

		plusButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus"));
		plusButton.setOnClickListener(this);

		menuButton1 = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1"));
		menuButton1.setOnClickListener(this);
		
		menuButton2 = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2"));
		menuButton2.setOnClickListener(this);
		
		menuButton3 = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3"));
		menuButton3.setOnClickListener(this);
		
		
		pickPictureButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")); 
		pickPictureButton.setOnClickListener(this);
		
		takePictureButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")); 
		takePictureButton.setOnClickListener(this);
		
		showFaqButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")); 
		showFaqButton.setOnClickListener(this);
		
		rateButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn")); 
		rateButton.setOnClickListener(this);
		
		bottomInputBar = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_inputbar"));
		bottomMenuBar = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_menubar"));
		
		voiceRecordHintView = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hintview"));
		
		voiceRecordHintLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_layout"));
		voiceRecordCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_cancel_layout"));
		voiceRecordAmplitudeImage =(ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_amp"));
		
		voiceRecordTextLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_record_layout"));
		voiceRecordTextCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_cancel_layout"));

		emotionLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_relativelayout"));
		
		// The pager shows grids built by KFEmotionMaps. Cell clicks reach onItemClick on this
		// activity, and page changes reach onPageSelected.
		emotionPagerAdapter = new EmotionPagerAdapter(emotionMaps.getGridViewArrayList());
		emotionViewPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_viewpager"));
		emotionViewPager.setAdapter(emotionPagerAdapter);
		emotionViewPager.setOnPageChangeListener(this);
		
		pageIndicator1 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_1"));
		pageIndicator2 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_2"));
		pageIndicator3 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_3"));
		pageIndicator4 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_4"));
		pageIndicator5 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_5"));
		
		plusLayout = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_relativelayout"));
		
	}
	
	
	/**
	 * onTextChanged copies the trimmed input into plusButton. "  hi " shows "hi", and input made
	 * only of spaces leaves the label empty. An empty label makes a click open the plus panel; a
	 * non-empty one makes it send.
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.toString().length() > 0) {
				plusButton.setText(s.toString().trim());
			}
			else
			{
				plusButton.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
    /**
     * 当按下返回键时，不是直接退出该页面，而是两次点击才能退出，避免用户误操作
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press counts; auto-repeat events are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	//当用户一进入聊天页面即点击退出时
        	if(firstVisit)
        	{
        		// No agent message has arrived yet, so the screen closes without a close-session
        		// request and the stored agent name is left as it is.
        		chatClosed = true;
				agentJoined = true;
				// 直接退出
            	finish();
        	}
        	else
        	{
                long backPressTime = System.currentTimeMillis();
                
                // With a 2000 ms window, a press at 10000 ms after a previous stamp of 0 only
                // shows the toast and stores 10000; a second press at 11500 ms is 1500 ms later
                // and calls exitChat.
                if (backPressTime - lastBackPressTime>=backPressInterval) {
                	
                	String pressmessage = getString(KFResUtil.getResofR(this).getString("zaltetro_backkeypressed_toast"));
                	
                	// A string resource of one character or less turns the hint toast off.
                	if (pressmessage.trim().length() > 1)
                	{
                		Toast.makeText(this, pressmessage, Toast.LENGTH_SHORT).show();
                	}
                	
                	lastBackPressTime = backPressTime;
                } 
                else 
                {
                	// 退出
                	exitChat();
                }
        	}
        }
        
        // Every key event, back included, is reported as not consumed.
        return false;
    }
    
    /**
     * 按住录音按钮录音，松开后发送；手指上滑到按钮之外松开则取消
     */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// The id is resolved by name on each touch event and compared with the view that was
		// touched.
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"))
		{
			if (event.getAction() == MotionEvent.ACTION_UP) {

				voiceRecordHintView.setVisibility(View.GONE);
        		// The end time is stamped before the recorder is stopped, so the stop does not
        		// count toward the duration.
        		recordEndTime = System.currentTimeMillis();

                stopVoiceRecording();
                
                // Releasing with the finger above the button's top edge (negative y) sends
                // nothing.
                if(event.getY() < 0) // 取消发送
                {
                }
                else  // 发送录音，需要判断录音时间是否太短或者太长
                {
                	// The millisecond difference is cast to int and then divided, so 1999 ms gives
                	// 1 second and 999 ms gives 0.
                	recordDuration = (int)(recordEndTime - recordStartTime) / 1000;
                	if(recordDuration < 1) // 录音时间太短
                	{
            			Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_record_voice_too_short")), Toast.LENGTH_SHORT).show();

                	}
                	else
                	{

                		// Clips of 1 to 60 whole seconds are sent; longer ones only show a toast.
                		if(recordDuration <= 60) // 录音时间合理，完成录制，发送出去 
                		{
                            // Splits the path into directory and base name and appends "_" plus
                            // the duration before ".amr". For example, ".../u_to_sales_T.amr" with
                            // 7 seconds becomes ".../u_to_sales_T_7.amr".
                            String voiceFullPath = KFFileUtils.getVoiceWritePath(voiceFileBaseName + ".amr");
                            File from =  new File(voiceFullPath);
                            String prefix = voiceFullPath.substring(0, voiceFullPath.lastIndexOf("/") + 1);

                            String tempTwo = voiceFullPath.substring(voiceFullPath.lastIndexOf("/") + 1);
                            String voiceFileNameBase = tempTwo.substring(0, tempTwo.lastIndexOf("."));
                            
                            String  to = new StringBuilder(String.valueOf(voiceFileNameBase)).append("_").append(recordDuration).append(".amr").toString();
                			// 录音文件名加上"_"和时长
                            voiceFullPath =  new StringBuilder(String.valueOf(prefix)).append(to).toString();        
							// The boolean result of renameTo is not checked; the message and the
							// upload below use the new path either way.
							from.renameTo(new File(voiceFullPath));
							
					    	final String messageId = KFUtils.getMessageId();
							
							final KFChatEntity chatEntity = new KFChatEntity();
							chatEntity.setDate(KFUtils.getDate());
							chatEntity.setSend(1); // send
							chatEntity.setMsgpacketid(messageId); // packetid
							chatEntity.setText(voiceFullPath);
							chatEntity.setTime(String.valueOf(recordDuration));

							// The voice row is shown with its local path and duration. The upload
							// task gets the new path, the original file name and the message id,
							// so its outcome can be matched back to this row.
							messageList.add(chatEntity);
							chatAdapter.notifyDataSetChanged();
							messageListView.scrollToBottom();
					    	
							KFNetworkUtils networkUtils = new KFNetworkUtils();
							networkUtils.new UploadFileTask(KFChatActivity.this.workgroupName, KFChatActivity.this.agentName, String.valueOf(recordDuration), voiceFileBaseName + ".amr", messageId, KFChatActivity.this).execute(voiceFullPath);
	
	                	}
	                	else // 录音时间过长，内部提示信息
	                	{
			    			Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_record_voice_too_long")), Toast.LENGTH_SHORT).show();
	                	}
                	}

                }

		    }
		    else if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	// A press shows the recording overlay, stamps the start time and builds a fresh
		    	// file name before recording begins.
		    	voiceRecordHintView.setVisibility(View.VISIBLE);
				
				recordStartTime = System.currentTimeMillis();
				
				voiceFileBaseName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getVoiceTimestamp();
				startVoiceRecording();
				
			}
			
			
			// Runs for every touch event, moves included, switching the overlay between the record
			// hint and the release-to-cancel hint as the finger crosses the button's top edge.
			if(event.getY() < 0) // 滑动手指，取消发送
			{
				voiceRecordHintLayout.setVisibility(View.GONE);
				voiceRecordCancelLayout.setVisibility(View.VISIBLE);
				voiceRecordTextLayout.setVisibility(View.GONE);
				voiceRecordTextCancelLayout.setVisibility(View.VISIBLE);
				
			}
			else
			{
				voiceRecordHintLayout.setVisibility(View.VISIBLE);
				voiceRecordCancelLayout.setVisibility(View.GONE);
				voiceRecordTextLayout.setVisibility(View.VISIBLE);
				voiceRecordTextCancelLayout.setVisibility(View.GONE);
				
			}


		}

		// Returning false leaves the touch not consumed.
		return false;
	}
	
	
	/**
	 * 按钮点击事件
	 * 
	 * @param v
	 */
	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		
		// Each branch resolves an id by resource name and compares it with the clicked view's id.
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			exitChat();
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn")) {
			
			//打开会话详情界面，支持接口配置
			if(settingsManager.listener != null)
			{
				// A listener registered on the settings manager replaces the built-in
				// session-details screen.
				settingsManager.listener.OnTopDetailClicked();
			}
			else
			{
				//打开默认的会话详情界面
				Intent intent = new Intent(KFChatActivity.this, KFSettingsActivity.class);
				intent.putExtra("workgroupname", workgroupName);
				// The settings screen can return "doclear", which onActivityResult uses to empty
				// the list.
				KFChatActivity.this.startActivityForResult(intent, START_SETTINGS_ACTIVITY);
			}
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_product_info_layout")) {
			
			Toast.makeText(KFChatActivity.this, "productinfo", Toast.LENGTH_SHORT).show();
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_product_info_sendbtn")) {
			
			Toast.makeText(KFChatActivity.this, "sendlink", Toast.LENGTH_SHORT).show();
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button")) {
			
			//打开知识库
			openFaq();
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu")) {
			
			// Swaps the input bar for the menu bar and closes both the emotion and plus panels.
			bottomInputBar.setVisibility(View.GONE);
			bottomMenuBar.setVisibility(View.VISIBLE);
            plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
				
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice")) {
			// Showing the hold-to-record button hides the keyboard and both panels; a second click
			// only hides the button.
			if(recordVoiceButton.getVisibility() == View.GONE)
			{
				KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
				recordVoiceButton.setVisibility(View.VISIBLE);
				emotionLayout.setVisibility(View.GONE);
	            plusLayout.setVisibility(View.GONE);
			}
			else
			{
				recordVoiceButton.setVisibility(View.GONE);
			}
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn")) {
			
			KFLog.d("recordvoice button clicked");
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn")) {
			
			// Waits 300 ms after hiding the keyboard so the panel opens after the keyboard has
			// gone.
			if(emotionLayout.getVisibility() == View.GONE)
			{	
				KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
				// 让软键盘消失后再弹出表情框
				new Handler().postDelayed(new Runnable() {
				    @Override
				    public void run() {
				      	emotionLayout.setVisibility(View.VISIBLE);
				    }
                }, 300);
			}
			else
			{
				emotionLayout.setVisibility(View.GONE);
			}
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus")) {
			
			// Uses the label that inputTextWatcher copied from the input to tell a send from a
			// plus-panel toggle.
			if(plusButton.getText().toString().length() > 0)
			{
				// 发送前检测网络状态
				if(!XmppWorkgroup.isConnected())
				{
                    // When disconnected, the text stays in the box, a login is started, and the
                    // user must press send again.
                    Toast toast = Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_offline_send_again_later")), Toast.LENGTH_LONG);
                    toast.show();
                    KFAPIs.visitorLogin(this);
                    
					return;
				}
				
				
				// 如果文本框内有文本，则发送
				
				if(inputEditText.getText().toString().trim().length() > 0)
				{
					//过滤字符串两端空格，并把表情转换为文字
					String content = KFExpressionUtil.faceToCN(KFChatActivity.this, inputEditText.getText().toString().trim());
					
					
			    	// In robot mode the question goes to the robot query and is stored already
			    	// marked delivered (2). In human mode it is sent to the agent and stored
			    	// without a status update, and the ack broadcast later marks it delivered.
			    	final String messageId = KFUtils.getMessageId();
			    	if (this.robotMode)
			    	{
			    		KFAPIs.robotQueryAnswerBymsg(workgroupName, content, this);  // 机器人客服状态发送消息,客服端立即显示消息已成功发送
			    		//数据库存储
						messageHelper.addMessageWithPacketId(workgroupName,content,1,messageId); // 1 send
						//更新消息的发送状态
						messageHelper.updateMessageSendstatus(messageId, 2);
			    	}
			    	else
			    	{
			    		KFTools.sendMessage(workgroupName, content, agentName, messageId, this);
			    		//数据库存储
						messageHelper.addMessageWithPacketId(workgroupName,content,1,messageId); // 1 send
			    	}
			    	
					// The on-screen status matches the stored one: 2 for robot mode, 1 for an
					// agent message that is still waiting for its ack.
					final KFChatEntity chatEntity = new KFChatEntity();
					
					chatEntity.setDate(KFUtils.getDate());
					chatEntity.setSend(1); // send
					if (robotMode)
					{
						chatEntity.setSendStatus(2);
					}
					else
					{
						chatEntity.setSendStatus(1);
					}
					
					chatEntity.setText(content);
					chatEntity.setMsgpacketid(messageId); // packetid

					messageList.add(chatEntity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
										
					// Clearing the box also clears plusButton's label through the text watcher, so
					// the next click opens the plus panel.
					inputEditText.setText(""); // 清空输入框
					// After 30 s the list is redrawn, so an agent message whose ack never came
					// shows whatever status is then stored for it.
					scheduleMessageTimeout(30000, messageId); // 启动消息超时检测
				}
			}
			else  ////加号键
			{
				// Opens the plus panel 300 ms after hiding the keyboard, closing the emotion panel
				// at the same time.
				if(plusLayout.getVisibility() == View.GONE)
				{
					KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
					
					// 让软键盘消失后再弹出"+"号框
					new Handler().postDelayed(new Runnable() {
					     @Override
					     public void run() {
					    	 plusLayout.setVisibility(View.VISIBLE);
					    	 emotionLayout.setVisibility(View.GONE);
					     }
                     }, 300);
					
				}
				else
				{
					plusLayout.setVisibility(View.GONE);
				}
				
			}
			
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu")) {
			
			// Reverses the show-menu branch: the input bar comes back and both panels close.
			bottomInputBar.setVisibility(View.VISIBLE);
			bottomMenuBar.setVisibility(View.GONE);
	        plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1")) {

    		// Opens the built-in browser with the first menu entry. Before any menu broadcast the
    		// title and URL are empty strings.
    		Intent intent = new Intent(this, KFWebBrowserActivity.class);
    		intent.putExtra("ismenu", true);  // 显示底部webview的菜单导航栏
    		intent.putExtra("title", menu1Title);
    		intent.putExtra("url", menu1Url);
    		
    		startActivity(intent);
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2")) {
			
    		Intent intent = new Intent(this, KFWebBrowserActivity.class);
    		intent.putExtra("ismenu", true);  // 显示底部webview的菜单导航栏
    		intent.putExtra("title", menu2Title);
    		intent.putExtra("url", menu2Url);
    		
    		startActivity(intent);
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3")) {
			
    		Intent intent = new Intent(this, KFWebBrowserActivity.class);
    		intent.putExtra("ismenu", true);  // 显示底部webview的菜单导航栏
    		intent.putExtra("title", menu3Title);
    		intent.putExtra("url", menu3Url);
    		
    		startActivity(intent);
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")) {

			// Gallery pick; the result arrives as SELECT_PIC_BY_PICK_PHOTO.
			pickPicture();  
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")) {

			// Camera capture; the result arrives as SELECT_PIC_BY_TAKE_PHOTO.
			takePicture(); 
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")) {
			
			openFaq();
			
		} else if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn")) {

			// The rate button rates the agent name that is current at the time of the click.
			showRateDialog(agentName);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
        // Each page holds 21 cells: 20 emotions and a delete key in the last cell. Page 0, cell 20
        // gives pos 20 and (20+1)%21 is 0, so it deletes. Page 1, cell 5 gives pos 26, which
        // inserts an emotion.
        int pos = currentEmotionPage * 21 + position;
        if ((pos + 1) % 21 == 0) // 删除键位置20 + 21 * page
        {
            // Emotions are stored in the text as 13-character names: a ten-character prefix plus
            // three digits. Delete removes the whole name when the 13 characters before the cursor
            // start with that prefix; otherwise it removes one character.
            int selection = inputEditText.getSelectionStart();
            Editable text = inputEditText.getText();

            // The 13-character test needs at least 13 characters before the cursor.
            if (selection >= 0 && selection - 13 >= 0) {
                char[] str = new char[13];
                text.getChars(selection - 13, selection, str, 0);
                String str2 = String.valueOf(str);
                
                if(str2.startsWith("zaltetro_")) // 最后的13个字符为表情字符串，需要全部删除
                {
                	text.delete(selection - 13, selection);
                }
                else // 否则，只删除一个字符
                {
                	text.delete(selection - 1, selection);
                }
            } else if(selection > 0)
            {
            	text.delete(selection - 1, selection);
            }
        } else //普通表情键位置0-19 + 21 * page
        {
        	String emotionName;
        	
            // Pads the 1-based number to three digits: pos 0 gives 001, pos 9 gives 010 and pos 99
            // gives 100. This keeps every name 13 characters long, as the delete branch expects.
            if (pos < 9)
                emotionName = "zaltetro_f" + "00" + (pos + 1);
            else if(pos < 99)
            	emotionName = "zaltetro_f" + "0" + (pos + 1);
            else
            	emotionName = "zaltetro_f" + (pos + 1);

            // drawableIds is indexed by the same global pos, so it must list the images in page
            // order, with no entries for delete cells.
            int id_ = emotionMaps.drawableIds[pos];
            
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id_);
            
            ImageSpan span = new ImageSpan(getApplicationContext(), bitmap);
            
            // The image span covers the whole name, so the box shows a picture while the text
            // keeps the name. faceToCN converts these names when the message is sent.
            SpannableString spanString = new SpannableString(emotionName);
            spanString.setSpan(span, 0, emotionName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            inputEditText.append(spanString);
           
        }
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Records the page for onItemClick, then lights one of the five indicators. Any position
		// above 4 lights the first one, like page 0.
		currentEmotionPage = position;

		switch (position) {
		case 0:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			break;
		case 1:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			break;
		case 2:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			break;
		case 3:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			break;
		case 4:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
			break;
		default:
				pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
				pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
				pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
				pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
				pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
				break;
		}
	}
	
    /**
     * The recorder's state and error callbacks are empty, so a failed recording is only noticed
     * through the file it leaves behind.
     */
    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onError(int error) {
    }
    
    /**
     * Registered in onStart for media events; its body ignores them.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    };
    
    /**
     * Only logs the action of each recorder broadcast received between onResume and onPause.
     */
    private class RecorderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KFLog.d("recorder broadcast: " + intent.getAction());
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Builds a fresh adapter over the current list on every resume and scrolls to the newest
        // row.
        chatAdapter = new ChatMessageAdapter(KFChatActivity.this, workgroupName, messageList, kefuAvatarBitmap, userAvatarBitmap);
        messageListView.setAdapter(chatAdapter);
        messageListView.scrollToBottom();
        
        // Resets once after any pause, then resets again if the recorder cannot sync its state
        // with the service.
        if (recorderNeedsReset) {
            recorder.reset();
        }
        recorderNeedsReset = false;

        if (!recorder.syncStateWithService()) {
            recorder.reset();
        }
        // In state 1 a sample that is not .amr is discarded; an .amr one keeps the bitrate used
        // for space estimates.
        if (recorder.state() == 1) { // 正在录音
            if (!recorder.sampleFile().getName().endsWith(".amr")) {
                recorder.reset();
            } else {
                remainingTimeCalculator.setBitRate(16384);
            }
        } else {
            // If something interrupted recording while we were paused,
            // reset the recorder to its base state.
            File sampleFile = recorder.sampleFile();
            // In any other state, a sample file that has vanished while the screen was paused
            // resets the recorder.
            if (sampleFile != null && !sampleFile.exists()) {
                recorder.reset();
            }
        }

        // Paired with the unregister call in onPause, so recorder broadcasts are received only
        // while the screen is in the foreground.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.android.soundrecorder.broadcast");
        registerReceiver(recorderReceiver, iFilter);
        
        // If the service still reports recording, it is started with action_type 4. onPause sends
        // action_type 3 in the same situation.
        if(KFRecorderService.isRecording())
        {
            Intent intent = new Intent(this, KFRecorderService.class);                                      
            intent.putExtra("action_type", 4);
            startService(intent);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
       
        // Stops the recorder and cancels its notification in every case except state 1 with no
        // size limit and no keep-on-pause flag.
        if (recorder.state() != 1 || keepRecorderOnPause || maxRecordFileSize != -1) {
            recorder.stop();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(62343234);
        }
        
        // recorderReceiver is never null after onCreate, so this always unregisters the receiver
        // that onResume registered.
        if (recorderReceiver != null) {
            unregisterReceiver(recorderReceiver);
        }
        
        // Makes the next onResume reset the recorder before syncing with the service.
        recorderNeedsReset = true;
      
        if (KFRecorderService.isRecording()) {
            Intent intent = new Intent(this, KFRecorderService.class);                                      
            intent.putExtra("action_type", 3);
            startService(intent);
        }

    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // Paired with registerReceiver in onStart. Robot answers and acks that arrive while the
        // screen is stopped are not shown.
        unregisterReceiver(chatReceiver);
    }
    
    @Override
   protected void onDestroy() {
       super.onDestroy();
       // Clears the static handle so outside code stops reaching a destroyed screen.
       instance = null;
       // The receiver is nulled after unregistering, so a second call would skip the unregister.
       if(mediaReceiver != null)
       {
           unregisterReceiver(mediaReceiver);
           mediaReceiver = null;
       }
   }
              
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KFLog.d("orientation changed");
    }
    
    /**
     * Saves nothing when the sample length is 0. Otherwise it saves the recorder's state only when
     * the recorder is not in state 1, and always saves the size limit under the "recorder_state"
     * key that onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        KFLog.d("onSaveInstanceState");
        if (recorder.sampleLength() == 0) {
            return;
        }
        
        // If the recorder is not in recording state, we save its state.
        Bundle recorderState = new Bundle();
        if (recorder.state() != 1) {
            recorder.saveState(recorderState);
        }
        recorderState.putLong("max_file_size", maxRecordFileSize);
        savedInstanceState.putBundle("recorder_state", recorderState);
    }
    
    /**
     * Every startActivity call in this class passes through here, including the menu and FAQ
     * screens. An intent whose text contains "mailto" and that no installed app can handle shows a
     * toast instead of starting. startActivityForResult calls do not pass through this check.
     */
    @Override
    public void startActivity(Intent intent) {  
    	
        // Check if the intent contains a mailto address.
        if (intent.toString().indexOf("mailto") != -1) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resInfos = 
                    pm.queryIntentActivities(intent, 0);

            // If there is no matched activity for this mailto address,
            // show a toast instead of bringing up the dialog.
            if (resInfos == null || resInfos.size() == 0) {
                Toast t = Toast.makeText(getApplicationContext(), 
                        KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_no_email_client_found"), Toast.LENGTH_LONG);
                t.show();
                return;
            }
        }
        super.startActivity(intent);
    }

	/**
	 * 上传图片
	 */
    private void pickPicture()
    {
    	// Lets the user pick any image through a content chooser; the URI comes back in
    	// onActivityResult.
    	Intent intent = new Intent(
    			Intent.ACTION_GET_CONTENT);
    	intent.setType("image/*");
    	startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }
    
    
    /**
     * Builds a time-stamped name and passes the temp image URI to the camera. onActivityResult
     * rebuilds the same path from photoFileBaseName, so the field must still hold this value when
     * the result arrives.
     */
    private void takePicture()
    {
		//检查sd卡是否存在
		if (KFFileUtils.isSDCardExist())
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			photoFileBaseName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getPictureTimestamp();
			
			photoUri = Uri.fromFile(KFFileUtils.getTempImage(photoFileBaseName));
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			
			startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);

		} else
		{
			// With no SD card, a toast is shown and no camera intent is started.
			Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_record_voice_no_sdcard_exist")), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Opens the FAQ screen for this workgroup; the wait panel and the plus panel both use it.
     */
    private void openFaq()
    {
		//打开知识库
		Intent intent = new Intent(KFChatActivity.this, KFFAQActivity.class);
		intent.putExtra("workgroupname", workgroupName);
		startActivity(intent);
    }
    

    /**
     * 选择图片、拍照或会话详情界面返回的结果
     */
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    	
          // A picked image is turned into a file path through the MediaStore DATA column. A null
          // intent, a null URI or an unresolvable path each show the same toast and stop there.
          if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
              if (resultCode == RESULT_OK) {
                  if (data == null) {
                	  KFLog.d("data == null");
                      Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_choose_picture_error")), Toast.LENGTH_SHORT).show();
                      return;
                  }
                  photoUri = data.getData();
                  if (photoUri == null) {
                	  KFLog.d("m_photourl == null");
                	  Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_choose_picture_error")), Toast.LENGTH_SHORT).show();
                      return;
                  }
  				
                  String[] proj = { MediaStore.Images.Media.DATA };
                  
                  // 查询所选图片在媒体库中的路径
                  Cursor cursor = managedQuery(photoUri, proj, null, null, null);
                  if(cursor != null)
                  {
	                  int column_index = cursor
	                          .getColumnIndex(proj[0]);
	                  // 将光标移至开头，最后根据索引值获取图片路径
	                  if (column_index >= 0 && cursor.moveToFirst()) {
	                      // A missing column or an empty cursor leaves the path null, which the
	                      // check below reports to the user.
	                      picturePath = cursor.getString(column_index);
	                  } else {
	                      picturePath = null;
	                  }
                  }
                  else
                  {
                	  // When the query returns no cursor, the URI's own path is used, as for a
                	  // plain file URI.
                	  picturePath = photoUri.getPath();
                  }
  				
                  if (picturePath == null) {
                      Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_choose_picture_error")), Toast.LENGTH_SHORT).show();
                      return;
                  }
  				
				// 上传图片
		    	final String messageId = KFUtils.getMessageId();
				
				// The image row shows the local path as its text. The upload task gets the same
				// message id, so its outcome can be matched back to this row.
				final KFChatEntity chatEntity = new KFChatEntity();
				chatEntity.setDate(KFUtils.getDate());
				chatEntity.setSend(1); // send
				chatEntity.setText(picturePath);
				chatEntity.setMsgpacketid(messageId); // packetid

				messageList.add(chatEntity);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();
		    	
				KFNetworkUtils networkUtils = new KFNetworkUtils();
				networkUtils.new UploadImageTask(KFChatActivity.this.workgroupName, KFChatActivity.this.agentName, messageId, this).execute(picturePath);
				
              }
         }else if(requestCode == SELECT_PIC_BY_TAKE_PHOTO)                                                    
         {
             // A cancelled capture adds nothing. On success the temp file named in takePicture is
             // shown and uploaded.
             if(resultCode == RESULT_OK)
             {
 				final String messageId = KFUtils.getMessageId();
 				
 				final KFChatEntity chatEntity = new KFChatEntity();
 				chatEntity.setDate(KFUtils.getDate());
 				chatEntity.setSend(1); // send
 				chatEntity.setText(KFFileUtils.getTempImage(photoFileBaseName).getPath());
 				chatEntity.setMsgpacketid(messageId); // packetid

 				messageList.add(chatEntity);
 				chatAdapter.notifyDataSetChanged();
 				messageListView.scrollToBottom();
 		    	
 				KFNetworkUtils networkUtils = new KFNetworkUtils();
 				networkUtils.new UploadImageTask(KFChatActivity.this.workgroupName, KFChatActivity.this.agentName, messageId, this).execute(KFFileUtils.getTempImage(photoFileBaseName).getPath());
                 
             }
         } else if(requestCode == START_SETTINGS_ACTIVITY){  // 会话详情界面返回选项，目前支持清聊天记录
        	 
        	 // The settings screen's "doclear" flag empties the in-memory list and redraws it; the
        	 // database is not touched here.
        	 if(resultCode == RESULT_OK){
	             
        		Boolean doclear= Boolean.valueOf(data.getBooleanExtra("doclear", false));
	     
	     	    if (doclear)
	     	    {   
	     	    	messageList.clear();
	     			chatAdapter.notifyDataSetChanged();
	     	    }
	     	}
        }
    }
    
    /**
     * Shows the rating dialog for this workgroup and the given agent name.
     */
    final void showRateDialog(String agent)
    {
    	new KFRateDialog(workgroupName, agent, this).show();
    }
    
    /**
     * Leaves in one of three ways. Before the first agent message it just finishes. In robot mode
     * it resets the stored agent to "visitor" and finishes without telling the server. Otherwise
     * it asks the server to close the session.
     */
    private void exitChat() {
    	
    	if(firstVisit== true)
    	{
    		chatClosed = true;
			agentJoined = true;
    		// 直接退出
        	finish();
    	}
    	else
    	{
        	// No close request is sent for a robot chat; resetting the name makes the next visit
        	// start in the waiting state.
        	if (robotMode) // 机器人对话直接退出
        	{
                // 重置当前客服名
		    	settingsManager.setAgentname(workgroupName, "visitor");
		    	
				chatClosed = true;
				agentJoined = true;
            	
            	finish();
        	}
        	else  // 发起结束会话请求，并finish
        	{
				closeChatSession();
        	}
    	}
    }
    
    /**
     * Marks the chat closed, sends the close request with the user's nickname and the current
     * agent, resets the stored agent to "visitor" and finishes. The order ensures the request
     * carries the agent name before it is reset.
     */
    public void closeChatSession()
    {
    	KFLog.d("closeChatSession");
    	chatClosed = true;
		agentJoined = true;
        KFAPIs.closeChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, this);

		// 重置当前客服名
    	settingsManager.setAgentname(workgroupName, "visitor"); 
    	finish();
    }
    
    /**
     * Like closeChatSession but sends a leave request instead of a close request, and keeps the
     * stored agent name, so the next visit skips the waiting state.
     */
    public void leaveChatSession()
    {
    	chatClosed = true;
		agentJoined = true;
        KFAPIs.leaveChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, this);
    	finish();
    }

    
	/**
	 * Only redraws the list after howLong milliseconds. requestId is used only in the log line,
	 * and any status change must already be in the data the adapter reads.
	 */
	public void scheduleMessageTimeout(long howLong, final String requestId)
	{
		// 超时后刷新列表，显示消息当前的发送状态
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				KFLog.d("message timeout check: " + requestId);
				chatAdapter.notifyDataSetChanged();
			}
		}, howLong);
	}
	
	//显示一条发给机器人客服的消息
	public void addRobotMessage(String question, Boolean notify)
	{
		// Stores the question as already delivered (status 2) and shows it as a sent row named
		// "robot", matching how robot-mode messages are stored in onClick.
		final String messageId = KFUtils.getMessageId();
		
		messageHelper.addMessageWithPacketId(workgroupName, question, 1, messageId);
		
		messageHelper.updateMessageSendstatus(messageId, 2);

		final KFChatEntity chatEntity = new KFChatEntity();
		
		chatEntity.setDate(KFUtils.getDate());
		
		chatEntity.setName("robot");
		
		chatEntity.setSend(1); // sent
		
		chatEntity.setText(question);
		
		chatEntity.setTime("0");
		chatEntity.setMsgpacketid(messageId); // packetid
		
		chatEntity.setSendStatus(2);
		
		messageList.add(chatEntity);
		chatAdapter.notifyDataSetChanged();
		messageListView.scrollToBottom();
	}
	
	//收到客服的普通消息
	public void onMessageReceived(String workgroup, String message, String agentname, String type, String recvtime)
	{
    	// A non-empty message for this workgroup is shown as a received row. If it carries an
    	// agent name, that name is saved, the wait panel is hidden and firstVisit is cleared, so
    	// later exits send a close request.
    	if(workgroup.equals(workgroupName) && message.trim().length() > 0)
		{
			if(agentname != null && agentname.trim().length() > 0)
	    	{
	    		agentName = agentname;
	    		settingsManager.setAgentname(workgroupName, agentname);
	    		progressLayout.setVisibility(View.GONE);
	    		firstVisit = false;
	    	}
    		
    		// Only the first message flips agentJoined; later messages skip this block.
    		if(!agentJoined)  // 更新状态, 防止消息更新时状态变成坐席已重新接入
	    	{
    			agentJoined = true;
	    		progressLayout.setVisibility(View.GONE);
	    	}

			// Named after the workgroup, not the agent, and shown with the receive time the caller
			// passed in.
			KFChatEntity uiChatMessage = new KFChatEntity();
			uiChatMessage.setDate(KFUtils.getDate());
			uiChatMessage.setName(workgroup);
			uiChatMessage.setSend(0);
			uiChatMessage.setText(message);
			uiChatMessage.setTime(recvtime);
			
			messageList.add(uiChatMessage);
			chatAdapter.notifyDataSetChanged();
			messageListView.scrollToBottom();

			KFUtils.doVibrate(getApplicationContext());
		}
		//系统消息（内容为空），其中包括客服的信息
		else if(workgroup.equals(workgroupName)&& type != null && type.equals("system") && message.trim().length() == 0)
		{
			// An empty "system" message carries only agent details: it updates the agent name and
			// ends the wait without adding a row.
			if(agentname != null && agentname.trim().length() > 0)
	    	{
	    		agentName = agentname;  // 更新对方信息

			    //update settings in sharedpreference
		    	settingsManager.setAgentname(workgroupName, agentName);
		    	progressLayout.setVisibility(View.GONE);
	    	}
    		
    		if(!agentJoined)  // 更新状态, 防止消息更新时状态变成坐席已重新接入
	    	{
    			agentJoined = true;
	    		progressLayout.setVisibility(View.GONE);
	    	}
		}
		else
		{
			// Anything else, such as a message for another workgroup or an empty non-system
			// message, only vibrates the device.
			KFUtils.doVibrate(getApplicationContext());
		}
	}

}
