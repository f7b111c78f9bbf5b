/*
 * Runs the customer-service chat screen for one conversation. The conversation is identified
 * throughout by the key comId + "_" + workgroup, which is used to load, store and mark messages in
 * KFMessageHelper. onCreate reads the launch extras, builds the views, and then either starts a
 * thirty-second join countdown, joins a robot, or resumes a stored agent. newMessageReceiver,
 * registered in onStart and unregistered in onStop, turns workgroup, agent and robot broadcasts
 * into list entries and state changes. Outgoing text, goods links, voice clips and pictures are
 * each added to the in-memory m_messageRecordsArray shared with KFChatAdapter, followed by
 * notifyDataSetChanged. The flags m_defaultRobot, m_noAgentOnline, m_hideJoinChatCountDown and
 * m_isUserCloseChatSession are read by the receivers, the countdown, the send paths and the close
 * flow, so changing one affects all of them.
 */
package com.zaltetro.lib.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltetro.image.KFImageLoader;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.KFChatAdapter;
import com.zaltetro.lib.ui.adapter.KFEmotionViewPagerAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshBase;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.ui.widgets.KFLongPressMsgDialog;
import com.zaltetro.lib.ui.widgets.KFRateDialog;
import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFEmotionMaps;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;
import com.zaltetro.lib.xmpp.iq.MsgPreKnow;
import com.zaltetro.lib.xmpp.iq.QuestionItem;
import com.zaltetro.lib.xmpp.iq.RobotJoinChat;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswer;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own listener. onClick dispatches the views registered in initViews by
 * comparing their id with ids looked up by name through KFResUtil. onTouch handles only the record
 * button, onItemClick serves the emotion grid, onPageSelected the emotion pager, and onDismiss the
 * long-press dialog.
 */
public class KFChatActivity   extends KFBaseActivity
								          implements View.OnClickListener,View.OnTouchListener,AdapterView.OnItemClickListener,
										  ViewPager.OnPageChangeListener,KFRecorder.OnStateChangedListener,DialogInterface.OnDismissListener
								 
{
	
	/* OnStateChangedListener */
	@Override
	public void onStateChanged(int stateCode) {
    	        
    }

	/**
	 * Recorder errors are not handled in this callback; RecorderReceiver passes service error
	 * codes into the recorder through setError instead.
	 */
	@Override
	public void onError(int error) {
		
	}
	/* OnStateChangedListener end */
    
	
	private KFSettingsManager m_settingsManager;													 // 用户设置管理器
	/**
	 * Waiting page shown while an agent is requested. It is hidden when an agent joins or accepts,
	 * when a transfer or a first agent message with a subject arrives, and at start-up in robot
	 * mode or when an agent name is already stored.
	 */
	private RelativeLayout m_progressBarRelativeLayout;											 // 连接客服时候的等待页
	private ProgressBar m_progressBarLoading;									 						 
	private TextView m_progressBarTextView;
	public KFPullToRefreshListView m_messageRecordsListView;
	private Button m_showMenuButton;						 // 显示菜单按钮
	private Button m_switchVoiceTextButton;                  // 语音and文本 输入
	private EditText m_inputEditText;		  // 对话输入框
	private Button m_recordVoiceButton;
	private Button m_plusButton;
	private Button m_firstMenuButton;
	private Button m_secondMenuButton;
	private Button m_thirdMenuButton;
	private RelativeLayout m_inputbarRelativeLayout;
	private LinearLayout m_menubarRelativeLayout;
	/**
	 * True between startVoiceRecording and stopVoiceRecording. The ACTION_UP and ACTION_CANCEL
	 * branches of onTouch act only when it is set, so a press that was refused for missing
	 * permissions sends nothing on release.
	 */
	private boolean m_isRecording = false;
	private LinearLayout m_voiceRecordHintView;
	private LinearLayout m_voiceRecordHintImageViewLayout;
	private LinearLayout m_voiceRecordHintCancelImageViewLayout;
	private LinearLayout m_voiceRecordRecordTextLayout;
	private LinearLayout m_voiceRecordCancelTextLayout;
	private ImageView m_voiceRecordHintAMPImageView;  // 对话语音输入图片框
	public RelativeLayout m_emotionViewRelativeLayout;	// 所有表情容器
	private ViewPager m_emotionViewPager;                                           // 存放表情的View 
	private KFEmotionViewPagerAdapter m_emotionViewPagerAdapter;
	private KFEmotionMaps m_kfmotionMaps;
	/**
	 * Page index last reported by onPageSelected; onItemClick multiplies it by 21 to turn a cell
	 * position on the current page into a position across all pages.
	 */
	private int m_currentEmotionViewPagerIndex;
	private ImageView m_emotionViewPagerIndicator1,m_emotionViewPagerIndicator2,m_emotionViewPagerIndicator3,m_emotionViewPagerIndicator4,m_emotionViewPagerIndicator5;
    public LinearLayout m_plusViewLinearLayout;                                       // 更多
	public ImageView m_goodsImageView; 
	public  TextView m_goodsTitleTextView;          
	public  TextView m_goodsPriceTextView;          
	public  Button m_goodsSendButton;   
	private Boolean m_goodsShowBoolean;                      // 是否显示商品信息面板
	private String m_goodsImageViewURLString;
	private String m_goodsTitleDetailString;
	private String m_goodsPriceString;
	private String m_goodsWeburlString;
	private String m_goodsCallbackIdString;	
	private String m_comId;                                  // 企业ID
	private String m_workgroupName;                          // 客服组名称
	private String m_windowTitle;
	private String m_productInfo;
	/**
	 * Read from the "menu" extra. When true, onCreate asks for the menu, whose entries then arrive
	 * one per WORKGROUP_REQUEST_MENU broadcast.
	 */
	private Boolean m_showMenu;
	/**
	 * Number of stored messages loaded when no agent is assigned yet; taken from the "count" extra
	 * and clamped to zero or more in onCreate.
	 */
	private int m_initShowMessageCount;
	private String m_kefuAvatarURL;
	private String m_userAvatarURL;
	private Boolean m_defaultRobot;                          // 连接机器人
	private Boolean m_mustRateAgentBoolean;                  // 结束聊天前 强制评价
	/**
	 * Public so it can be set from outside this class; showRateDialog reads it to refuse a second
	 * rating or to skip straight to closing.
	 */
	public Boolean m_isAlreadyRatedBoolean = false;        // 是否已经评价过    
	private Boolean m_isFeedbackBoolean = false;             // 评价页面是否带了 “留言” 选项
	public KFChatAdapter m_messageRecordsAdapter;
	/**
	 * Backing list shared with KFChatAdapter. Code here adds, removes or clears entries and then
	 * calls notifyDataSetChanged so the list view matches it.
	 */
	private ArrayList<KFChatEntity> m_messageRecordsArray;
	/**
	 * Page size for loading history, at least 5. It is used by onCreate when an agent is already
	 * assigned and by each pull-to-refresh.
	 */
	private int m_messageQueryStepLength;
	/**
	 * Time of the last first back press, compared against a 2000 ms window in onKeyDown.
	 */
	private long m_backKeyPressedTouchTime = 0;
	/**
	 * Set in onPause and cleared in onResume; when it is set on resume, the recorder is reset
	 * before its state is synced with the service.
	 */
	private boolean m_voiceRecordRequestCanBeChanged = false;
	private KFRecorder m_voiceRecorder;
    private RecorderReceiver m_voiceRecordReceiver;
	private boolean m_voiceRecordShowFinishButton = false;
	/**
	 * Size cap passed to the recorder; -1 means none, and onPause, startRecording and
	 * onSaveInstanceState each test for that value.
	 */
	private long m_voiceRecordMaxFileSize = -1;
	private KFRemainingTimeCalculator m_voiceRecordRemainingTimeCalculator;
	/**
	 * Base file name of the clip in progress, without extension; onTouch adds ".amr" to find the
	 * file and then renames it with the clip length.
	 */
	private String m_voiceRecordingVoiceFileName;
	/**
	 * Name for the camera output. It is set in takePhoto and read back in onActivityResult to
	 * rebuild the file path, so it must not change in between; the gallery fallback also reuses it
	 * for its saved copy.
	 */
	private String m_imageCaptureFileName;
	/**
	 * Wall-clock start and end of a press on the record button; their difference in whole seconds
	 * is the clip length checked against 1 and 60.
	 */
	private long m_startRecordingTimestamp;
	private long m_endRecordingTimestamp;
	private int m_recordedVoiceLength;
	
	/**
	 * 100 ms between amplitude redraws, so the hint image updates about ten times a second while
	 * recording.
	 */
	private static final int VOICE_RECORDING_REFRESH_AMP_INTERVAL = 100;   // 麦克风振幅动画，更新间隔时间 

	/**
	 * Request codes routed by onActivityResult (1 to 4) and onRequestPermissionsResult (5 and 6);
	 * they must stay distinct from each other.
	 */
	private static final int SELECT_PIC_BY_TAKE_PHOTO = 1;                 // 选择图片 - 照相
	private static final int SELECT_PIC_BY_PICK_PHOTO = 2;                 // 选择图片 - 系统图库
	private static final int START_SETTINGS_ACTIVITY = 3;                  // 打开聊天设置页面
	private static final int START_LEAVE_MESSAGE = 4;                      // 打开留言页面
	private static final int CHECK_RECORD_AUDIO_PERMISSION = 5;            // 请求麦克风权限
	private static final int CHECK_CAMERA_PERMISSION = 6;                  // 请求摄像头权限


	private String m_picturePath;                            // 图片路径   
	private Uri m_photoUri;                                  // 图片uri 路径
	private String m_agentName;                              // 正在聊天的客服名
	/**
	 * When true, the close-session and agent-quit broadcasts add no notice to the list, because
	 * the user is leaving through this screen.
	 */
	private Boolean m_isUserCloseChatSession;                // 用户退出聊天页面（finish这个acvitity）时 设置变量为 true, 否则为false
	/**
	 * Once true, countDownThread stops rescheduling itself and does not show the timeout dialog.
	 * It is set when an agent joins, accepts, is transferred or first writes, when no agent is
	 * available, and by the close and leave paths.
	 */
	private Boolean m_hideJoinChatCountDown;                 // 连接机器人不连接客服的场景下，不显示倒计时连接客服
	/**
	 * Starts true in onCreate. While true, text goes to the robot query instead of
	 * KFTools.sendMessage, text and goods entries are marked sent at once, and back or close
	 * finishes the screen without contacting the server. It is cleared when an agent joins,
	 * accepts, or sends a message with a subject.
	 */
	private Boolean m_noAgentOnline;
	/**
	 * Seconds left in the join countdown; set to 30 by onCreate and requestAgain, and decremented
	 * once per tick by countDownThread.
	 */
	private int m_joinChatCountDownNumber;                            // 连接客服 - 剩余倒计时秒数
	/**
	 * Created when the activity is constructed, so countDownThread and the timeout dialog run on
	 * the main thread.
	 */
	private Handler m_joinChatHandler = new Handler();
	/**
	 * Session id read from settings for the conversation key and replaced on a join response;
	 * sessionID() prefers it whenever it is not blank.
	 */
	private String m_sessionId;		 
	
	/**
	 * Three menu slots filled in order by WORKGROUP_REQUEST_MENU broadcasts. onCreate sets them to
	 * empty strings so the trim checks in the receiver can tell which slot is still free.
	 */
	private String m_firstMenuLabel;
	private String m_firstMenuUrl;
	private String m_secondMenuLabel;
	private String m_secondMenuUrl;
	private String m_thirdMenuLabel;
	private String m_thirdMenuUrl;
    //当前对象实例 
    private static KFChatActivity m_instance = null;


	// 启动方法
	protected void onCreate(Bundle savedInstanceState) 
	{
	  // Order matters here. The recorder is built before any saved state is restored into it, and
	  // the launch extras are read before initViews uses the window title and goods fields.
	  // initViews also runs before the progress layout and list view are touched further down.
	  super.onCreate(savedInstanceState);
	  setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfvip_chat"));
	   
	  m_kfmotionMaps = new KFEmotionMaps(KFChatActivity.this);
	  m_settingsManager = KFSettingsManager.getSettingsManager(this);
	  m_isUserCloseChatSession = false;
	  m_hideJoinChatCountDown = false;
	  m_noAgentOnline = true;
      m_instance=this;
      
      // The recorder reports to this activity and the receiver feeds it service broadcasts; both
      // exist before any saved state is restored.
      m_voiceRecorder = new KFRecorder(this);
      m_voiceRecorder.setOnStateChangedListener(this);
      m_voiceRecordReceiver = new RecorderReceiver();
      m_voiceRecordRemainingTimeCalculator = new KFRemainingTimeCalculator();
      if (savedInstanceState != null) {                      //恢复data
          Bundle recorderState = savedInstanceState.getBundle("recorder_state");

          if (recorderState != null) {
              m_voiceRecorder.restoreState(recorderState);
              m_voiceRecordMaxFileSize = recorderState.getLong("max_file_size", -1);
          }
      }
      // Volume keys change the media stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);  // 播放音频时候，更改音量只改变“多媒体音量”
	  m_comId = getIntent().getStringExtra("comId");
	  KFLog.i("m_comId: "+m_comId);
	  m_workgroupName = getIntent().getStringExtra("workgroup");
	  // Every stored message for this conversation is marked read as soon as the screen opens,
	  // using the same key as all later KFMessageHelper calls.
	  KFMessageHelper.getMessageHelper(this).markAllAsRead(m_comId + "_" + m_workgroupName);
	  m_windowTitle = getIntent().getStringExtra("title");
	  m_productInfo = getIntent().getStringExtra("product");
	  m_showMenu = getIntent().getBooleanExtra("menu", false);
	  m_defaultRobot = getIntent().getBooleanExtra("robot", false);
	  m_mustRateAgentBoolean = getIntent().getBooleanExtra("mustrate", false);
	  m_isFeedbackBoolean = getIntent().getBooleanExtra("feedback", false);
	  m_goodsShowBoolean = getIntent().getBooleanExtra("showgoodslayout", false);
	  m_goodsImageViewURLString = getIntent().getStringExtra("goodsimageviewurl");
	  m_goodsTitleDetailString = getIntent().getStringExtra("goodstitledetail");
	  m_goodsPriceString = getIntent().getStringExtra("goodsprice");
	  m_goodsWeburlString = getIntent().getStringExtra("goodsweburl");
	  m_goodsCallbackIdString = getIntent().getStringExtra("goodscallbackid");
	  
	  m_initShowMessageCount = getIntent().getIntExtra("count", 0);
	  // Negative counts become 0, and the page size never drops below 5. Count 3 gives 3 and 5,
	  // count 12 gives 12 and 12, and count -4 gives 0 and 5.
	  m_initShowMessageCount = m_initShowMessageCount >= 0 ? m_initShowMessageCount : 0;
	  m_messageQueryStepLength = m_initShowMessageCount >= 5 ? m_initShowMessageCount : 5;
	  m_kefuAvatarURL = getIntent().getStringExtra("kefuavatarurl");
	  m_userAvatarURL = getIntent().getStringExtra("useravatarurl");
	  
	  // "visitor" as the stored agent name means no agent is bound to this conversation; the close
	  // broadcasts, the robot close path and rateDialogCallback write it back.
	  m_agentName = m_settingsManager.getAgentname(m_comId + "_" + m_workgroupName);
	  m_sessionId = m_settingsManager.getChatSessionId(m_comId + "_" + m_workgroupName);
	  
	  m_firstMenuLabel = "";
	  m_firstMenuUrl = "";
	  m_secondMenuLabel = "";
	  m_secondMenuUrl = "";
	  m_thirdMenuLabel = "";
	  m_thirdMenuUrl = "";
	  
	  // Must run before the branches below, which use m_progressBarRelativeLayout and
	  // m_messageRecordsListView.
	  initViews();
	  
	  
	  // Without a network only a toast is shown. With one, KFAPIs.visitorLogin is called when
	  // KFAPIs reports no connection, and nothing is done when it is already connected.
	  if (KFNetworkUtils.isNetConnected(this)==false)  //网络不可用
      {
		KFUtils.showToast("zaltetro_network_disconnected", this);
      }   
      else if (KFAPIs.isConnected() == false) {        //网络可用 && 没有已经登录
        KFAPIs.visitorLogin(this);
      }
	  
	  if (m_showMenu)
	  {
		  KFAPIs.requestMenu(m_comId, m_workgroupName, this);
	  }
	  
	  // No agent yet. In robot mode the robot is joined and the waiting page hidden; otherwise
	  // countDownThread starts at once and requests an agent every third second. History is loaded
	  // only if a count was given, so a count of 0 starts with an empty list.
	  if (m_agentName.equals("visitor"))
	  {
		  m_joinChatCountDownNumber = 30;
		  if (m_defaultRobot){
			  KFAPIs.robotJoinChat(m_comId, m_workgroupName, this);
			  m_progressBarRelativeLayout.setVisibility(View.GONE);
		  }	  
		  else {
			  m_joinChatHandler.post(countDownThread);
		  }
		  
		  if (m_initShowMessageCount == 0)
		  {
			  m_messageRecordsArray = new ArrayList<KFChatEntity>();
		  }		   
		  else 
		  {
			  m_messageRecordsArray = KFMessageHelper.getMessages(m_comId + "_" + m_workgroupName, 0, m_initShowMessageCount);
		  }
	  }
	  else
	  {		  
		  // An agent is already stored: the waiting page is hidden and one page of history is
		  // loaded, and the robot is rejoined too when robot mode was requested.
		  if (m_defaultRobot)
		  {
			  	KFAPIs.robotJoinChat(m_comId, m_workgroupName, this);
		  }
		  m_progressBarRelativeLayout.setVisibility(View.GONE);
		  m_messageRecordsArray = KFMessageHelper.getMessages(m_comId + "_" + m_workgroupName, 0, m_messageQueryStepLength);
	  }
	  
	  // The adapter wraps the same list object, so later adds to m_messageRecordsArray appear
	  // after notifyDataSetChanged.
	  m_messageRecordsAdapter = new KFChatAdapter(this, m_comId, m_workgroupName, m_messageRecordsArray, m_kefuAvatarURL,m_userAvatarURL); 
	  m_messageRecordsListView.setAdapter(m_messageRecordsAdapter);
	  
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Media eject, unmount and mount events with a file URI reset the recorder; this receiver
	    // is unregistered in onDestroy rather than in onStop.
	    IntentFilter voiceRecordiFilter = new IntentFilter();
	    voiceRecordiFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	    voiceRecordiFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    voiceRecordiFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    voiceRecordiFilter.addDataScheme("file");
	    this.registerReceiver(m_voiceRecordSDCardMountEventReceiver, voiceRecordiFilter);
		
	    //注册广播 - 接受新消息
  	  	IntentFilter intentFilter = new IntentFilter();   
  	  	// Workgroup, agent and robot events handled by newMessageReceiver; each action string here
  	  	// needs a matching branch there to have any effect.
  	  	intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
  	  	intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
  	  	intentFilter.addAction("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
  	  	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO");
  	  	intentFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
  	  	intentFilter.addAction("com.zaltetro.lib.action.MSG_PRE_KNOW");
  	  	// Registered here and unregistered in onStop, so these events are handled only while the
  	  	// screen is started.
  	  	registerAppReceiver(newMessageReceiver, intentFilter);     
	}
	
	// 仅接收本应用内发出的广播
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the flag form is used, limiting the receiver to broadcasts from this app;
		// older versions use the plain call.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // A fresh adapter over the same list on every resume, followed by a scroll to the newest
	    // entry.
	    m_messageRecordsAdapter = new KFChatAdapter(this, m_comId, m_workgroupName, m_messageRecordsArray, m_kefuAvatarURL,m_userAvatarURL); 
		m_messageRecordsListView.setAdapter(m_messageRecordsAdapter);
		m_messageRecordsListView.scrollToBottom();
	    
	    // After a pause the recorder is reset before syncing, and a failed sync with
	    // KFRecorderService also resets it.
	    if (m_voiceRecordRequestCanBeChanged) {
            m_voiceRecorder.reset();
        }
	    m_voiceRecordRequestCanBeChanged = false;
	    if (!m_voiceRecorder.syncStateWithService()) {
            m_voiceRecorder.reset();
        }

        // State 1 is treated as recording throughout this class. A running recording is kept only
        // if its file is an .amr, with bit rate 16384 given to the remaining-time calculator. When
        // not recording, a sample file that no longer exists resets the recorder.
        if (m_voiceRecorder.state() == 1) {   // 正在录音
            if (!m_voiceRecorder.sampleFile().getName().endsWith(".amr")) {
                m_voiceRecorder.reset();
            } else {
                m_voiceRecordRemainingTimeCalculator.setBitRate(16384);
            }
        } else {
            File sampleFile = m_voiceRecorder.sampleFile();
            if (sampleFile != null && !sampleFile.exists()) {
                m_voiceRecorder.reset();
            }
        }

        // The service's status broadcasts are received only between this registration and the
        // unregister in onPause.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.android.soundrecorder.broadcast");
        this.registerAppReceiver(m_voiceRecordReceiver, ifilter);
        
        // While the service records, resume sends it action_type 4 and pause sends it action_type
        // 3.
        if (KFRecorderService.isRecording())
        {
            Intent i = new Intent(this, KFRecorderService.class);
            i.putExtra("action_type", 4);
            startService(i);
        }	    
	}
	
	@Override
	protected void onPause() {
	    super.onPause();

        // With the defaults (no finish button, no size cap) the recorder is stopped here only when
        // it is not recording, so an active recording survives the pause. The notification with
        // this id is cancelled together with the stop.
        if (m_voiceRecorder.state() != 1 || m_voiceRecordShowFinishButton || m_voiceRecordMaxFileSize != -1) {
            m_voiceRecorder.stop();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(62343234);
        }

        if (m_voiceRecordReceiver != null) {
            this.unregisterReceiver(m_voiceRecordReceiver);
        }
        // Makes the next onResume reset the recorder before syncing it with the service.
        m_voiceRecordRequestCanBeChanged = true;
        
        if (KFRecorderService.isRecording())
        {
            Intent i = new Intent(this, KFRecorderService.class);
            i.putExtra("action_type", 3);
            startService(i);
        }	    
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // The receiver is unregistered here and kept, so onStart can register it again.
	    if(newMessageReceiver != null)
		{
			unregisterReceiver(newMessageReceiver);
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Releases the adapter's player first; the view fields are then dropped, and getInstance
	    // returns null from here on.
	    if (m_messageRecordsAdapter != null) {
	        m_messageRecordsAdapter.releasePlayer();
	    }

	    m_instance=null;
        m_progressBarRelativeLayout=null;
        m_progressBarLoading=null;                                 
        m_progressBarTextView =null;
        m_messageRecordsListView=null;
        m_showMenuButton=null;                        
        m_switchVoiceTextButton=null;                                 
        m_inputEditText=null;		  
        m_recordVoiceButton=null;
        m_plusButton=null;
        m_firstMenuButton=null;
        m_secondMenuButton=null;
        m_thirdMenuButton=null;
        m_inputbarRelativeLayout=null;
        m_menubarRelativeLayout=null;
        m_voiceRecordHintView=null;
        m_voiceRecordHintImageViewLayout=null;
        m_voiceRecordHintCancelImageViewLayout=null;
        m_voiceRecordRecordTextLayout=null;
        m_voiceRecordCancelTextLayout=null;
        m_voiceRecordHintAMPImageView=null;
        m_emotionViewRelativeLayout=null;	// 所有表情容器
        m_emotionViewPager=null;                                          // 存放表情的View 
        m_emotionViewPagerAdapter=null;
        m_kfmotionMaps=null;
        m_emotionViewPagerIndicator1=null;
        m_emotionViewPagerIndicator2=null;
        m_emotionViewPagerIndicator3=null;
        m_emotionViewPagerIndicator4=null;
        m_emotionViewPagerIndicator5=null;
        m_plusViewLinearLayout=null;                                       // 更多
        m_goodsImageView=null;
        m_goodsTitleTextView=null;
        m_goodsPriceTextView=null;
        m_goodsSendButton=null;

        // The SD card receiver registered in onStart is released here, and the field is nulled so
        // it is not unregistered twice.
        if (m_voiceRecordSDCardMountEventReceiver != null) {
            this.unregisterReceiver(m_voiceRecordSDCardMountEventReceiver);
            m_voiceRecordSDCardMountEventReceiver = null;
        }
        Runtime.getRuntime().gc();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
    	KFLog.d("orientation changed");
	}
	
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when the recorder has no sample, so onCreate then finds no
        // "recorder_state" bundle. The recorder's own state is saved only when it is not
        // recording, but the size cap is saved in both cases.
        if (m_voiceRecorder.sampleLength() == 0) {
            return;
        }

        Bundle recorderState = new Bundle();

        if (m_voiceRecorder.state() != 1) {
            m_voiceRecorder.saveState(recorderState);
        }

        recorderState.putLong("max_file_size", m_voiceRecordMaxFileSize);

        outState.putBundle("recorder_state", recorderState);
    }
	
	
	
	private Handler m_voiceRecordHandler = new Handler();
	
	private void stopAudioPlayback() {
		// Sends the music service's pause command broadcast, so other audio stops before recording
		// starts.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		sendBroadcast(i);
	}
	
	@SuppressLint("InlinedApi")
	private void startRecording(String voiceName)
	{
		// Recording starts only with mounted external storage and free space. Each failure shows a
		// toast and leaves the recorder idle, though onTouch still shows the hint and starts the
		// redraw loop.
		m_voiceRecordRemainingTimeCalculator.reset();
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            KFUtils.showToast("zaltetro_record_voice_insert_sdcard", this);
        } else if (!m_voiceRecordRemainingTimeCalculator.diskSpaceAvailable()) {
            KFUtils.showToast("zaltetro_record_voice_sdcard_full", this);
        } else {
            stopAudioPlayback();
            m_voiceRecordRemainingTimeCalculator.setBitRate(16384);
            
            // Records to voiceName plus ".amr" with the size cap; when a cap is set, it is also
            // handed to the remaining-time calculator.
            m_voiceRecorder.startRecording(3, voiceName ,".amr", false, m_voiceRecordMaxFileSize);
            if (m_voiceRecordMaxFileSize != -1) {
                m_voiceRecordRemainingTimeCalculator.setFileSizeLimit(m_voiceRecorder.sampleFile(), m_voiceRecordMaxFileSize);
            }
        }
	}
	
	private Runnable voiceRecordingRefreshAMPTaskThread = new Runnable() {

        // Redraws the amplitude image and then reschedules itself every 100 ms; it stops only when
        // stopVoiceRecording removes the callback.
        public void run() {
            updateRecordVoiceAMP();  
            m_voiceRecordHandler.postDelayed(voiceRecordingRefreshAMPTaskThread, VOICE_RECORDING_REFRESH_AMP_INTERVAL);
        }
    };
     
	
	private void startVoiceRecording()
	{
        m_isRecording = true;
        m_voiceRecordHintView.setVisibility(View.VISIBLE);
        m_startRecordingTimestamp = System.currentTimeMillis();
        
        // The file name is made from the username, "_to_", the workgroup and a voice timestamp;
        // onTouch expects this same name with ".amr" after release.
        m_voiceRecordingVoiceFileName = m_settingsManager.getUsername()+"_to_"+m_workgroupName+"_"+KFUtils.getVoiceTimestamp();
        startRecording(m_voiceRecordingVoiceFileName);
        // The first amplitude redraw is delayed by one interval.
        m_voiceRecordHandler.postDelayed(voiceRecordingRefreshAMPTaskThread, VOICE_RECORDING_REFRESH_AMP_INTERVAL);
	}
	
	private void stopVoiceRecording()
	{
        m_isRecording = false;
        // The redraw loop is removed before the recorder stops, and the hint image is set back to
        // its lowest level for the next press.
        m_voiceRecordHandler.removeCallbacks(voiceRecordingRefreshAMPTaskThread);
        
        m_voiceRecorder.stop();
        m_voiceRecorder.reset();
        
        m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
	}
	
	private void updateRecordVoiceAMP()
	{
		// The amplitude is truncated to an int and picks one of seven images. Values 0 to 6 map to
		// amp1 to amp7, and any other value shows amp7, so 3.8 becomes 3 and shows amp4.
		double amp = m_voiceRecorder.getAmplitude();
		
		switch ((int)amp)
		{
			case 0:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
				break;
			case 1:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp2"));
				break;
			case 2:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp3"));
				break;
			case 3:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp4"));
				break;
			case 4:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp5"));
				break;
			case 5:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp6"));
				break;
			case 6:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
				break;
			default:
				m_voiceRecordHintAMPImageView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
				break;
		}
	}

	
	// 初始化视图
	private void initViews()
	{
	  //标题栏
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);     // 标题栏 返回按钮
	  if (m_windowTitle!=null)
	  {
		 TextView mainTitleTextView = (TextView) (View)findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
		 mainTitleTextView.setText(m_windowTitle);
	  }
	  
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn")).setOnClickListener(this);    // 标题栏 聊天设置按钮
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button")).setOnClickListener(this);         // 等待页 显示FAQ按钮
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu")).setOnClickListener(this);
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn")).setOnClickListener(this);
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")).setOnClickListener(this);
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")).setOnClickListener(this);
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")).setOnClickListener(this);
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn")).setOnClickListener(this);
	  

	  // 进度条布局
	  m_progressBarRelativeLayout = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_layout"));
	  m_progressBarLoading = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting"));
	  m_progressBarTextView = (TextView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting_textview"));
	   // 商品信息布局
	  if (m_goodsShowBoolean)
	  {
		  // The goods panel is only made visible when the extra asked for it, but its image, texts
		  // and click handlers are set up either way.
		  findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout")).setVisibility(View.VISIBLE);
	  }
	  findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout")).setOnClickListener(this);
	  
	  m_goodsImageView = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_imageview"));

	  KFImageLoader.getInstance(this).DisplayImage(m_goodsImageViewURLString, m_goodsImageView,false);
	  
	  m_goodsImageView.setOnClickListener(this);
	  m_goodsTitleTextView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_introduction_textview"));  
	  m_goodsTitleTextView.setText(m_goodsTitleDetailString);
	  m_goodsTitleTextView.setOnClickListener(this);
	  m_goodsPriceTextView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_price_textview"));       
	  m_goodsPriceTextView.setText(m_goodsPriceString);
	  m_goodsPriceTextView.setOnClickListener(this);
	  m_goodsSendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_sendbtn"));    
	  m_goodsSendButton.setOnClickListener(this);
	  
	  // 对话内容  listview initial
	  m_messageRecordsListView = (KFPullToRefreshListView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_message_content_listview"));

	  m_messageRecordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		 
		  @Override
		  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			  int index = position;
			  // Only positions inside the list open the dialog. On Flyme devices the handler
			  // returns false, so the long press is not consumed.
			  if ((index >= 0) && (index <= (m_messageRecordsArray.size() - 1)))
			  {
				  if (KFUtils.isFlyme() == false)
				  {
					  ((TextView) view.findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_message_item_content"))).setAutoLinkMask(0);
					  // The pressed row's auto-link is switched off before the dialog opens, and
					  // onDismiss refreshes the adapter afterwards.
					  m_messageRecordsAdapter.notifyDataSetChanged();
					  KFChatEntity entity = m_messageRecordsArray.get(index);
					  // Image tags, location messages and .amr, .jpg, .jpeg, .png, .bmp or .gif
					  // paths open the dialog with true; other text opens it with false. Both use
					  // this activity as the dismiss listener.
					  if ((entity.getContent().startsWith("<img")) ||(entity.getContent().startsWith("zaltetro_location:")) ||(entity.getContent().endsWith(".amr")) ||(entity.getContent().endsWith(".jpg")) || 
						  	  (entity.getContent().endsWith(".jpeg")) || (entity.getContent().endsWith(".png")) ||
					  		  (entity.getContent().endsWith(".bmp")) || (entity.getContent().endsWith(".gif")))
				      {
						  KFLongPressMsgDialog longPressMsgDialog = new KFLongPressMsgDialog(KFChatActivity.this, index, true);
						  longPressMsgDialog.setOnDismissListener(KFChatActivity.this);
						  longPressMsgDialog.show();
					  }
					  else
					  {
						  KFLongPressMsgDialog longPressMsgDialog = new KFLongPressMsgDialog(KFChatActivity.this, index, false);
						  longPressMsgDialog.setOnDismissListener(KFChatActivity.this);
						  longPressMsgDialog.show();
					  }
					  return true;
				  }
			  }
              return false;
          }
		});
	 
	  m_messageRecordsListView.setOnScrollListener(new AbsListView.OnScrollListener() {  

		  //滚动状态改变时调用   
          @SuppressWarnings("deprecation")
          public void onScrollStateChanged(AbsListView view, int scrollState) {  
        	  // Any scroll-state change hides the keyboard and both bottom panels.
        	  KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
              m_emotionViewRelativeLayout.setVisibility(View.GONE);
              m_plusViewLinearLayout.setVisibility(View.GONE);
          }  
          
          //滚动时调用   
          public void onScroll(AbsListView view, int firstVisibleItem,  
                  int visibleItemCount, int totalItemCount) {  
              
          }  
      });  
	  
	  m_messageRecordsListView.setOnRefreshListener(new KFPullToRefreshBase.OnRefreshListener<ListView>() {
		 @Override
		 public void onRefresh(KFPullToRefreshBase<ListView> refreshView) 
		 {
		    // The worker thread only posts back to the UI thread, so the query and list update run
		    // on the main thread. It loads the page after what is shown: with 15 entries and page
		    // size 5 it asks for offset 15, count 5, then sorts the combined list.
		    new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int msgcount = m_messageRecordsArray.size();
				    		ArrayList<KFChatEntity> records = KFMessageHelper.getMessages(m_comId + "_" + m_workgroupName, msgcount, m_messageQueryStepLength);
				    		for (int i=0; i<records.size(); i++)
				    		{
				    			m_messageRecordsArray.add(records.get(i));
				    		}
				    		
				    		if (m_messageRecordsArray.size() > 0)
				    		{
				    			Collections.sort(m_messageRecordsArray);
				    		}
				    		m_messageRecordsAdapter.notifyDataSetChanged();
				    		// Called unconditionally, so the pull indicator ends even when no rows
				    		// come back.
				    		m_messageRecordsListView.onRefreshComplete();
                        }
                    });
                }
            }).start();
		 }
	  });
	  
	  m_showMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu"));
	  m_showMenuButton.setOnClickListener(this);
	  // Hidden until the third menu entry arrives in newMessageReceiver.
	  m_showMenuButton.setVisibility(View.GONE);
	  
	  // 切换语音、文本输入按钮
	  m_switchVoiceTextButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice"));
	  m_switchVoiceTextButton.setOnClickListener(this);
	  
	  // 内容输入栏
	  m_inputEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_edittext"));
	  // The watcher turns the plus button into the send button, and onClick reads that button's
	  // text to choose between sending and opening the plus panel.
	  m_inputEditText.addTextChangedListener(inputEditTextWatcher);

	  m_recordVoiceButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"));
	  // Touch, not click: recording follows the press, release and cancel of this button in
	  // onTouch.
	  m_recordVoiceButton.setOnTouchListener(this);
	  
	  m_plusButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus"));
	  m_plusButton.setOnClickListener(this);
	  
	  m_firstMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1"));
	  m_firstMenuButton.setOnClickListener(this);
	  m_secondMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2"));
	  m_secondMenuButton.setOnClickListener(this);
	  m_thirdMenuButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3"));
	  m_thirdMenuButton.setOnClickListener(this);
	  
	  
	  m_inputbarRelativeLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_inputbar"));
	  m_menubarRelativeLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_menubar"));
	  
	  m_voiceRecordHintView = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hintview"));
	  m_voiceRecordHintImageViewLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_layout"));	  
	  m_voiceRecordHintCancelImageViewLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_cancel_layout"));	    
	  m_voiceRecordHintAMPImageView = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_amp"));
	  m_voiceRecordRecordTextLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_record_layout"));
	  m_voiceRecordCancelTextLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_cancel_layout"));
	  
	  m_emotionViewRelativeLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_relativelayout"));
	  // Pages come from KFEmotionMaps, and onItemClick reads the same maps' id array by global
	  // cell position.
	  m_emotionViewPagerAdapter = new KFEmotionViewPagerAdapter(m_kfmotionMaps.getGridViewArrayList());
	  m_emotionViewPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_viewpager"));
	  m_emotionViewPager.setAdapter(m_emotionViewPagerAdapter);
	  m_emotionViewPager.addOnPageChangeListener(this);
	  
	  m_emotionViewPagerIndicator1 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_1"));
	  m_emotionViewPagerIndicator2 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_2"));	
	  m_emotionViewPagerIndicator3 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_3"));
	  m_emotionViewPagerIndicator4 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_4"));
	  m_emotionViewPagerIndicator5 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_5"));
	  
	  
	  m_plusViewLinearLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_relativelayout"));
	  
	}
	
	// 监视输入框文字改变
	private TextWatcher inputEditTextWatcher = new TextWatcher() {
		  public void afterTextChanged(Editable s) {
		  }

		  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		  }
		  
		  
		  
		  public void onTextChanged(CharSequence s, int start, int before, int count) {  
			  // Non-empty text gives the button the send background and label. Empty text clears
			  // the label, which makes onClick open the plus panel instead.
			  if (s.length()>0)     // 有文字
			  {
				  m_plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_inputbar_sendbtn"));
				  m_plusButton.setText(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_inputbar_send")));
			  }
			  else
			  {
				  m_plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_inputbar_plus"));
				  m_plusButton.setText(null);
			  }
		  }  
    };
	   

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Handles only the record button. A press starts recording, after the permission checks on
		// API 23 and later. A release above the button's top edge cancels, a release on or below
		// it sends, and ACTION_CANCEL just stops. Returning false leaves the touch to the button's
		// own handling.
		if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"))
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
		    {
				if (m_isRecording)
				{
					m_voiceRecordHintView.setVisibility(View.GONE);
					// The release time is taken before stopping, so the time the stop itself takes
					// does not add to the clip length.
					m_endRecordingTimestamp = System.currentTimeMillis();
					
					stopVoiceRecording();
					
					// cancel
					if (event.getY() < 0)
					{
						
					}
					// record
					else 
					{
						// Whole seconds, truncated: 950 ms gives 0 and is too short, 1,900 ms
						// gives 1 and is sent, and 61,200 ms gives 61 and is too long.
						m_recordedVoiceLength = (int)(m_endRecordingTimestamp - m_startRecordingTimestamp)/1000;
						if (m_recordedVoiceLength < 1)  // 录音时间太短
						{
							KFUtils.showToast("zaltetro_record_voice_too_short", this);
						}
						else if (m_recordedVoiceLength > 60) // 录音时间太长
						{
							KFUtils.showToast("zaltetro_record_voice_too_long", this);
						}
						else  // 可以上传了
						{
							// Robot mode rejects voice only after recording; by this point the
							// recorder has already been stopped and reset.
							if (m_defaultRobot)	 // 机器人服务不提供语音消息
						    {
								KFUtils.showToast("zaltetro_robot_cannot_send_voice", this);
						    	return false;
						    }
						    
							
							// The clip length is added before the extension, so a 7-second
							// /dir/name.amr becomes /dir/name_7.amr. The renamed path is what is
							// shown, stored in the entity and uploaded.
							String sourcePath = KFFileUtils.getVoiceWritePath(m_voiceRecordingVoiceFileName+".amr");
							File m_recvoiceFile = new File(sourcePath);
							
							// 文件名追加录音时长
							String destPath = sourcePath.substring(0, sourcePath.lastIndexOf("/")+1);
							String saveFileName = sourcePath.substring(sourcePath.lastIndexOf("/")+1);
							destPath += (saveFileName.substring(0, saveFileName.lastIndexOf(".")) + "_" + m_recordedVoiceLength + ".amr");

							m_recvoiceFile.renameTo(new File(destPath));

						    String sessionid = sessionID();
						    KFChatEntity entity = new KFChatEntity();
				            entity.setTimestamp(KFUtils.getDate());
				            int isSend = 1;
				            if (m_defaultRobot)
				            {
				            	isSend = 2;
				            }
				            entity.setIssend(isSend);
				            entity.setSessionid(sessionid);					            
				            entity.setContent(destPath);
				            entity.setVoicelength(String.valueOf(m_recordedVoiceLength));
				            // Shown as sent right away. The upload task then gets the conversation
				            // key, agent name, length, path and session id.
				            entity.setSendstatus(2);
				           
				            m_messageRecordsArray.add(entity);
					        m_messageRecordsAdapter.notifyDataSetChanged();
					        m_messageRecordsListView.scrollToBottom();		

					        (new KFNetworkUtils()).new UploadFileTask(m_comId + "_" + m_workgroupName, m_agentName, String.valueOf(m_recordedVoiceLength), destPath, sessionid, this).execute(destPath);
					        
						}
					}
					
					
				}
				else
				{
					return false;
				}
		    }
			else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// A cancel stops and resets the recorder without sending anything.
				if (m_isRecording)
				{
					m_voiceRecordHintView.setVisibility(View.GONE);
					stopVoiceRecording();
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// From API 23, both microphone and storage permission are needed. When either is
				// missing, a dialog explains and then requests them, and the user must press again
				// once they are granted, because onRequestPermissionsResult starts nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
							&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						startVoiceRecording();
					} else {
						new AlertDialog.Builder(this)
								.setMessage(getString(KFResUtil.getResofR(this).getString("zaltetro_record_permission_tip")))
									.setPositiveButton(getString(KFResUtil.getResofR(this).getString("zaltetro_ok")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											ActivityCompat.requestPermissions(KFChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHECK_RECORD_AUDIO_PERMISSION);
										}
									})
									.setNegativeButton(getString(KFResUtil.getResofR(this).getString("zaltetro_cancel")), null)
									.create().show();
					}
				} else {
                    startVoiceRecording();
                }
			}
			
			// Runs for every event type, including moves. A y below zero means the finger has left
			// the button upwards, which swaps the record hint for the cancel hint.
			if (event.getY() >= 0)
			{
				m_voiceRecordHintImageViewLayout.setVisibility(View.VISIBLE);
				m_voiceRecordHintCancelImageViewLayout.setVisibility(View.GONE);
				
				m_voiceRecordRecordTextLayout.setVisibility(View.VISIBLE);
				m_voiceRecordCancelTextLayout.setVisibility(View.GONE);
			}
			else
			{
				m_voiceRecordHintImageViewLayout.setVisibility(View.GONE);
				m_voiceRecordHintCancelImageViewLayout.setVisibility(View.VISIBLE);
				
				m_voiceRecordRecordTextLayout.setVisibility(View.GONE);
				m_voiceRecordCancelTextLayout.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View view) 
	{
		
	   if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))          // 标题栏 返回按钮
	   {
		   showCloseChatSessionDialog();
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn"))     // 标题栏 右边按钮（默认为设置）
	   {
		   // The host app's callback replaces the settings screen only when it exists and declines
		   // the default action; otherwise settings open for a result that can clear the list.
		   if ((m_settingsManager.m_callBack!=null) && (m_settingsManager.m_callBack.useTopRightBtnDefaultAction() == false))
		   {		   
			   m_settingsManager.m_callBack.OnChatActivityTopRightButtonClicked();
		   }
		   else {
			   Intent intent = new Intent(this, KFSettingsActivity.class);
		       intent.putExtra("comId", m_comId);
		       intent.putExtra("workgroupname", m_workgroupName);
		       startActivityForResult(intent, START_SETTINGS_ACTIVITY);
		    }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button"))
	   {
		  // The same callback test decides whether the host app or KFAPIs.showFAQ shows the FAQ;
		  // the plus panel's FAQ button repeats it.
		  if ((m_settingsManager.m_callBack!=null) && (m_settingsManager.m_callBack.userSelfFaqAction()))
		  {
			  m_settingsManager.m_callBack.OnFaqButtonClicked();
		  }	   
		  else
		  {
		      KFAPIs.showFAQ(KFChatActivity.this, m_comId, m_workgroupName);
		  }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu"))
	   {
	      // The menu bar and input bar swap places, and the panels are closed so they do not stay
	      // open under the menu.
	      m_inputbarRelativeLayout.setVisibility(View.GONE);
	      m_menubarRelativeLayout.setVisibility(View.VISIBLE);
	      
	      // hide others
	  	  m_plusViewLinearLayout.setVisibility(View.GONE);
	  	  m_emotionViewRelativeLayout.setVisibility(View.GONE);
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice"))  // 语音按钮
	   {
		   
		   // The record button's visibility is the voice-mode flag. Showing it hides the keyboard
		   // and both panels and turns this button into a keyboard icon.
		   if (m_recordVoiceButton.getVisibility() == View.GONE)
		   {
			   KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
			   m_recordVoiceButton.setVisibility(View.VISIBLE);
			   m_emotionViewRelativeLayout.setVisibility(View.GONE);
		       m_plusViewLinearLayout.setVisibility(View.GONE);
			   m_switchVoiceTextButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_inputbar_keybtn"));
		   }
		   else
		   {
			   m_recordVoiceButton.setVisibility(View.GONE);
			   m_switchVoiceTextButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_inputbar_voicebtn"));
		   }

	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn"))  // 表情按钮
	   {
		   if (m_emotionViewRelativeLayout.getVisibility() == View.GONE)
		   {
			   // The keyboard is hidden first and the panel is shown 30 ms later; the plus panel
			   // is closed at the same moment.
			   KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
			   new Handler().postDelayed(new Runnable() {  
				    public void run() {  
		        	    m_emotionViewRelativeLayout.setVisibility(View.VISIBLE);
		        	    m_plusViewLinearLayout.setVisibility(View.GONE);
				    }  
				}, 30);

		   }
		   else
		   {
			   m_emotionViewRelativeLayout.setVisibility(View.GONE);
		   }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus"))   // 发送按钮/更多
	   {
		   // Label text on the button means the input had text, so this click is a send.
		   if (m_plusButton.getText().toString().length() > 0)  // 有文字->发送文本 动作
		   {
			   // Without an XMPP workgroup connection a login is started, and the text stays in
			   // the box for another try.
			   if (!XmppWorkgroup.isConnected()){
					KFUtils.showToast("客服不在线，请稍候再发送", this);
					KFAPIs.visitorLogin(KFChatActivity.this);
					return;
				}
			   // Blank input sends nothing. Emotion names are converted with faceToCN before
			   // storing and sending.
			   if (m_inputEditText.getText().toString().trim().length() > 0) 
			   {				   
				   String content = KFExpressionUtil.faceToCN(KFChatActivity.this, m_inputEditText.getText().toString().trim());
				   
				   String msgid = "";
				   String sessionid = sessionID();
				   // In robot mode or with no agent, the text goes to KFAPIs.robotQueryAnswerBymsg
				   // and is stored with status 2. Otherwise it is stored with status 1 and sent
				   // through KFTools. The returned msgid ties the message-ack broadcast and the
				   // 30-second check to this entry.
				   if (m_defaultRobot || m_noAgentOnline)
				   {
					   KFAPIs.robotQueryAnswerBymsg(m_comId, m_workgroupName, content, this);
					   msgid = KFMessageHelper.getMessageHelper(this).addMessage(sessionid, m_comId + "_"+ m_workgroupName, m_agentName,content, 1, 1, 2, "0");
				    }
				   else
				    {
                       msgid = KFMessageHelper.getMessageHelper(this).addMessage(sessionid, m_comId + "_" + m_workgroupName, m_agentName, content, 1, 1, 1, "0");
					   KFTools.sendMessage(m_comId, m_workgroupName, content, m_agentName, msgid, sessionid, "txt", this);
				    }

			       KFChatEntity entity = new KFChatEntity();
			       entity.setMsgid(msgid + "");
			       entity.setTimestamp(KFUtils.getDate());
			       int isSend = 1;
			       entity.setIssend(isSend);
			       // Status 2 shows the robot-routed message as sent; status 1 waits for a
			       // WORKGROUP_MESSAGE_ACK or the timer.
			       if (m_defaultRobot || m_noAgentOnline)    // 直接发送成功
			       {
			    	    entity.setSendstatus(2);
			       }
			       else    // 后台发送 1 没成功 2 发送成功
			       {
			    	    entity.setSendstatus(1);
			       }
	
		           entity.setContent(content + "");
		           entity.setSessionid(sessionid);
						            
				       
				   m_messageRecordsArray.add(entity);
			       m_messageRecordsAdapter.notifyDataSetChanged();
				   m_messageRecordsListView.scrollToBottom();
				       
				   // 清空输入文本框
				   m_inputEditText.setText("");
			       // After 30 s, a message still at status 1 in the database is set to 3 and the
			       // list is reloaded.
			       timerDelayUpdateMsgSendStatus(30 * 1000, msgid + "");
			   }
		   }
		   else // 更多：图库、拍照、常见问题、评价
		   {
			   // Same delayed opening as the emotion panel, this time closing the emotion panel.
			   if (m_plusViewLinearLayout.getVisibility() == View.GONE)
			   {
				   KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
				   new Handler().postDelayed(new Runnable() {  
					    public void run() {  
			        	    m_plusViewLinearLayout.setVisibility(View.VISIBLE);
			        	    m_emotionViewRelativeLayout.setVisibility(View.GONE);
					    }  
					}, 30);
				   
				   
			   }
			   else
			   {
				   m_plusViewLinearLayout.setVisibility(View.GONE);
			   }
		   }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu"))            // hide menubar
	   {
		   m_inputbarRelativeLayout.setVisibility(View.VISIBLE);
		   m_menubarRelativeLayout.setVisibility(View.GONE);
		   
		   // hide others
		   m_plusViewLinearLayout.setVisibility(View.GONE);
		   m_emotionViewRelativeLayout.setVisibility(View.GONE);
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1"))         // first menu
	   {
		   // Each menu button opens its stored label and URL in KFWebBrowserActivity; a slot not
		   // yet filled passes empty strings.
		   Intent intent = new Intent(this, KFWebBrowserActivity.class);
		   intent.putExtra("ismenu", true);
		   intent.putExtra("title", m_firstMenuLabel);
		   intent.putExtra("url", m_firstMenuUrl);
		   startActivity(intent);
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2"))         // second menu
	   {
		   Intent intent = new Intent(this, KFWebBrowserActivity.class);
		   intent.putExtra("ismenu", true);
		   intent.putExtra("title", m_secondMenuLabel);
		   intent.putExtra("url", m_secondMenuUrl);
		   startActivity(intent);
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3"))         // third menu
	   {
		   Intent intent = new Intent(this, KFWebBrowserActivity.class);
		   intent.putExtra("ismenu", true);
		   intent.putExtra("title", m_thirdMenuLabel);
		   intent.putExtra("url", m_thirdMenuUrl);
		   startActivity(intent);
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn"))
	   {
		   pickPhoto();
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn"))
	   {
		   // The camera needs camera and storage permission on API 23 and later, requested after
		   // an explanation dialog as for recording.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			   if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					   && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				   takePhoto();
			   } else {
				   new AlertDialog.Builder(this)
						   .setMessage(getString(KFResUtil.getResofR(this).getString("zaltetro_camera_permission_tip")))
						   .setPositiveButton(getString(KFResUtil.getResofR(this).getString("zaltetro_ok")), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int whichButton) {
								   ActivityCompat.requestPermissions(KFChatActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHECK_CAMERA_PERMISSION);
							   }
						   })
						   .setNegativeButton(getString(KFResUtil.getResofR(this).getString("zaltetro_cancel")), null)
						   .create().show();
			   }
		   } else {
               takePhoto();
           }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn"))
	   {
			if ((m_settingsManager.m_callBack!=null) && (m_settingsManager.m_callBack.userSelfFaqAction()))
			{
				m_settingsManager.m_callBack.OnFaqButtonClicked();
			}	   
			else
			{
			    KFAPIs.showFAQ(KFChatActivity.this, m_comId, m_workgroupName);
			}
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn"))
	   {
		   // Manual rating: false keeps the chat open after rating.
		   showRateDialog(m_agentName, false);
	   }
	   // goods rlayout
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout"))
	   {
		   // Goods panel taps are passed only to the host callback, each with its own field;
		   // without a callback nothing happens.
		   if (m_settingsManager.m_callBack!=null)
		   {
			   m_settingsManager.m_callBack.OnEcGoodsInfoClicked(m_goodsCallbackIdString);
		   }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_imageview"))
	   {
		   if (m_settingsManager.m_callBack!=null)
		   {
			   m_settingsManager.m_callBack.OnECGoodsImageViewClicked(m_goodsImageViewURLString);
		   }
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_introduction_textview"))
	   {
		   if (m_settingsManager.m_callBack!=null)
		   {
			   m_settingsManager.m_callBack.OnECGoodsTitleDetailClicked(m_goodsTitleDetailString);
		   }	   
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_price_textview"))
	   {
		   if (m_settingsManager.m_callBack!=null)
		   {
			   m_settingsManager.m_callBack.OnECGoodsPriceClicked(m_goodsPriceString);
		   }	   
	   }
	   else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_sendbtn"))
	   {
		   // A goods link is sent only when its URL is not blank. Unlike text, it goes through
		   // KFTools.sendMessage in robot and no-agent modes too, stored with status 2 there and 1
		   // otherwise, and it gets the same 30-second check.
		   if ((null != m_goodsWeburlString) && (m_goodsWeburlString.trim().length() > 0))
		   {
			   String sessionid = sessionID();
			   String msgid = KFMessageHelper.getMessageHelper(this).addMessage(sessionid,m_comId + "_" + m_workgroupName, m_agentName, m_goodsWeburlString, 1, 1, (m_defaultRobot || m_noAgentOnline) ? 2 : 1, "0");
			   KFTools.sendMessage(m_comId, m_workgroupName, m_goodsWeburlString, m_agentName, msgid, sessionid, "txt", this);				           
			   
			   KFChatEntity entity = new KFChatEntity();
			   entity.setMsgid(msgid + "");	
			   entity.setTimestamp(KFUtils.getDate());
			   int isSend = 1;
					            
			   entity.setIssend(isSend);
			   if (m_defaultRobot || m_noAgentOnline)    // 直接发送成功
			   {
				    entity.setSendstatus(2);
			   }
			   else 
			   {
				 entity.setSendstatus(1);
			   }

			   entity.setContent(m_goodsWeburlString + "");
			   entity.setSessionid(sessionid);				
							            
					       
			   m_messageRecordsArray.add(entity);
			   m_messageRecordsAdapter.notifyDataSetChanged();
			   m_messageRecordsListView.scrollToBottom();
					       
	           timerDelayUpdateMsgSendStatus(30 * 1000, msgid + "");
				    
		   }
	   }
		   
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Only the first back event counts; held-key repeats and other keys fall through to return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {        	
        	// With no agent the screen closes at once, with no server call.
        	if (m_noAgentOnline)
        	{
        		m_isUserCloseChatSession = true;
				m_hideJoinChatCountDown = true;
				KFUtils.cancelToast();
        		finish();
        	}
        	else
        	{
	            // Two presses within 2000 ms are needed. A press at 10,000 shows the toast, and
	            // one at 11,500 opens the close flow; one at 12,500 would only show the toast
	            // again and restart the window.
	            long currentTime = System.currentTimeMillis();
	            if ((currentTime - m_backKeyPressedTouchTime) >= 2000) 
	            {
	            	KFUtils.showToast("zaltetro_backkeypressed_toast", this);
		            m_backKeyPressedTouchTime = currentTime;
	            } 
	            else 
	            {
	            	showCloseChatSessionDialog();
	            }
        	}
            return false;
        }
        return false;
	}


	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each page holds 21 cells: 20 emotions and a delete key in the last cell. Page 1, cell 5
		// gives 26, and (26 + 1) % 21 is 6, so it is an emotion named zaltetro_f027. Page 0, cell
		// 20 gives 20, and 21 % 21 is 0, so it deletes.
		position = m_currentEmotionViewPagerIndex * 21 + position;
		
		if ((position + 1)% 21 == 0)  // 删除按钮
		{
			int selectionStart = m_inputEditText.getSelectionStart();//获取光标所在位置  
            Editable editable = m_inputEditText.getText();
            // An inserted emotion is the 13-character text "zaltetro_fNNN" (9 + 1 + 3) carrying an
            // ImageSpan. Delete removes those 13 characters when they start with "zaltetro_", and
            // one character otherwise. With fewer than 13 characters before the cursor it removes
            // one, and at position 0 it removes nothing.
            if (selectionStart >= 0 && (selectionStart - 13) >= 0)//光标前至少有一个表情长度的字符  
            {  
            	char[] dest=new char[13];;         
                editable.getChars(selectionStart - 13, selectionStart, dest, 0);      //获取光标前13个字符  
                String imageName=String.valueOf(dest);  
                if(imageName.startsWith("zaltetro_"))  
                {  
                    editable.delete(selectionStart - 13, selectionStart);  //删除表情  
                }  
                else  
                {  
                	editable.delete(selectionStart - 1, selectionStart);  
                }  
            }
            else if (selectionStart > 0)  
            {  
            	editable.delete(selectionStart - 1, selectionStart);  
            }  
		}
		else
		{
			String emotionImageString = "";
			// Names are 1-based and padded to three digits: index 0 gives zaltetro_f001, 23 gives
			// zaltetro_f024 and 99 gives zaltetro_f100. The three-digit width must stay, or the
			// 13-character delete above stops recognising emotions.
			if (position < 9) // zaltetro_f001 - zaltetro_f009
			{
				emotionImageString = "zaltetro_f00"+(position+1);
			}
			else if (position < 99) // zaltetro_f010 - zaltetro_f099
			{
				emotionImageString = "zaltetro_f0"+(position+1);
			}
			else  // zaltetro_f100
			{
				emotionImageString = "zaltetro_f"+(position+1);
			}
			
			// The id array is indexed by the same global position, delete cells included.
			int emotionImageID = m_kfmotionMaps.kfEmotionIdsForGridView[position];
		    Bitmap eomotionImage = BitmapFactory.decodeResource(this.getResources(), emotionImageID);
		    // The ImageSpan covers the whole name, so the field shows the picture while its text
		    // keeps the name that faceToCN later converts.
		    ImageSpan mImageSpan = new ImageSpan(getApplicationContext(), eomotionImage);
		    SpannableString spanIamgeName = new SpannableString(emotionImageString);
		    spanIamgeName.setSpan(mImageSpan,0,emotionImageString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    m_inputEditText.append(spanIamgeName);
		}
	}


	@Override
	public void onPageScrollStateChanged(int position) {
		
	}


	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		
	}


	@Override
	public void onPageSelected(int position) {
		
		// Stored first so onItemClick maps cells on this page. Positions 0 to 4 light the matching
		// one of the five indicators, and any other position lights the first.
		m_currentEmotionViewPagerIndex = position;
		
		switch (position)
		{
		  case 0:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		      m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  break;
		  case 1:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		      m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  break;
		  case 2:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		      m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  break;
		  case 3:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  break;
		  case 4:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  break;
		  default:
			  m_emotionViewPagerIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			  m_emotionViewPagerIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  m_emotionViewPagerIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		      m_emotionViewPagerIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			  break;
		}
	}
	
	
	/*
	  *
	  * chatActivity 广播接收器
	  *
	*/
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {  
        @SuppressLint("DefaultLocale")
		public void onReceive(Context context, Intent intent) {  
            // Runs on the main thread for each action registered in onStart, and updates views and
            // m_messageRecordsArray directly.
            String action = intent.getAction();  
            
            // 会话状态更新
	        if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) // 排队中
	        {
	        	// Only the queue position is shown, formatted into zaltetro_queue_position_2.
	        	String position = intent.getStringExtra("position");  
                String time = intent.getStringExtra("time"); 
                String formatBody = getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_queue_position_2"));
                String body = String.format(formatBody, position);
                m_progressBarTextView.setText(body);
	        }
	        else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE"))
	        {
	      		// A rate request from the agent opens the dialog without closing the chat.
	      		String agent = intent.getStringExtra("agent");
	      		showRateDialog(agent, false);
	        }
	        else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE"))  // 没有在线客服
	        {
	        	KFLog.d("no agent online");
	        	// No agent available: the countdown stops, text goes to the robot from now on, and
	        	// a robot notice offering options 01 and 03 is stored and shown. In robot mode the
	        	// waiting page is made visible again. In every case its spinner is hidden and its
	        	// text changed.
	        	m_hideJoinChatCountDown = true;
	        	m_noAgentOnline = true;
	        	if (m_defaultRobot)
	        	{
	        		m_progressBarRelativeLayout.setVisibility(View.VISIBLE);
	        	}
				
				String noanswerfoundString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_no_agent_available"));
		    	String getdefaultString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_get_default"));
		    	String leavemessageString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_leave_message"));
		    	
				// Robot notices use this text form: the "robot_message:" prefix and the lead text,
				// then one "id:label" entry per option, each preceded by a blank line.
				String content = "robot_message:"+noanswerfoundString;
				content = content + "\n\n01:"+getdefaultString;
				content = content + "\n\n03:"+leavemessageString;
				String msgid = KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), m_comId + "_" + m_workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
				KFChatEntity entity = new KFChatEntity();
				entity.setMsgid(msgid);
				entity.setTimestamp(KFUtils.getDate());
				entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
			
				entity.setIssend(0);
			 
				entity.setContent(content);
				entity.setVoicelength("0");
			
				m_messageRecordsArray.add(entity);
				m_messageRecordsAdapter.notifyDataSetChanged();
				m_messageRecordsListView.scrollToBottom();
				
			    m_progressBarLoading.setVisibility(View.GONE);
			    m_progressBarTextView.setText(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_no_agent_online")));
	        }
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION"))    // 会话关闭
	        {
	        	KFLog.d("close session");
	        	
	        	// The stored agent name goes back to "visitor", while m_agentName itself keeps its
	        	// value.
	        	m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, "visitor");

	        	if ((m_isUserCloseChatSession == false) && (KFChatActivity.this.isFinishing() == false))
	        	{
	        		String content = "robot_message:"+getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_close_session"));
	        		content = content + "\n\n02:"+getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));

					// This notice offers option 02 and lives only in the in-memory list. There is
					// no addMessage call, so it has no msgid and is gone after a reload.
					KFChatEntity entity = new KFChatEntity();
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
				
					entity.setIssend(0);
				 
					entity.setContent(content);
					entity.setVoicelength("0");
				
					m_messageRecordsArray.add(entity);
					m_messageRecordsAdapter.notifyDataSetChanged();
					m_messageRecordsListView.scrollToBottom();
				
	        	}
	        	
	        }
	        // 人工客服 -> 等待列表 成功
	        else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE"))
	        {
	        	// A join response leaves robot mode, takes the agent and session id from the
	        	// broadcast, and stores the session id for the conversation key. Setting the
	        	// countdown flag stops countDownThread at its next tick.
	        	m_defaultRobot = false;
	        	m_noAgentOnline = false;
	        	m_agentName = intent.getStringExtra("agent");
	        	
	            m_sessionId = intent.getStringExtra("sessionid");
	        	m_settingsManager.setChatSessionId(m_comId + "_" + m_workgroupName, m_sessionId);
	        	
	        	m_hideJoinChatCountDown = true;
	        	m_progressBarRelativeLayout.setVisibility(View.GONE);
	        	
	        	KFUtils.showToast("zaltetro_request_success", KFChatActivity.this);
	        }
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT"))   // 客服离开会话
	        {
	        	KFLog.d("agent-quit:"+intent.getStringExtra("agent"));
	        	
	        	m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, "visitor");
	        	
		        if ((m_isUserCloseChatSession == false) && (KFChatActivity.this.isFinishing() == false))
		        {
		        	String content = "robot_message:"+getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_quit_session"));
		        	content = content + "\n\n02:"+getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_robot_route_human_service"));

					KFChatEntity entity = new KFChatEntity();
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
				
					entity.setIssend(0);
				 
					entity.setContent(content);
					entity.setVoicelength("0");
				
					m_messageRecordsArray.add(entity);
					m_messageRecordsAdapter.notifyDataSetChanged();
					m_messageRecordsListView.scrollToBottom();
				
		        }
	        }
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE"))  // 客服离线
	        {
	        	KFLog.d("agent-offline:"+intent.getStringExtra("agent"));
	        }
	        else if (action.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION"))  // 等待客服 --ok-->聊天
	        {
	        	m_defaultRobot = false;
	        	m_noAgentOnline = false;
	        	
	        	// The accepting agent's nickname and avatar are stored under its name.
	        	m_agentName = intent.getStringExtra("agent");
	        	m_settingsManager.setAgentnickname(m_agentName, intent.getStringExtra("agentnickname"));
	        	m_settingsManager.setAgentavatar(m_agentName, intent.getStringExtra("agentavatar"));
	        	
	            m_hideJoinChatCountDown = true;
	        	m_progressBarRelativeLayout.setVisibility(View.GONE);
	        	
	        	// Product info, when given and non-empty, is sent to the agent as a system note
	        	// with msgid "0"; it is not added to the list.
	        	if (m_productInfo != null) 
				{
					if (m_productInfo.length() > 0)
					{
					    KFTools.sendMessage(m_comId, m_workgroupName, "系统提示:"+m_productInfo,m_agentName,"0", sessionID(), "txt", KFChatActivity.this);
					}
				}
	        }
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK")) // message ack
	        {
	        	// Every list entry whose msgid equals the acked packet id is marked sent in
	        	// memory; the timer check reads the status from the database instead.
	        	String msgpacketid = intent.getStringExtra("msgpacketid");
	        	int msgcount = m_messageRecordsArray.size();
	    		for (int i=0; i<msgcount; i++)
	    		{
	    			KFChatEntity entity = m_messageRecordsArray.get(i);
	    			if (null != entity.getMsgid() && entity.getMsgid().equals(msgpacketid))
	    			{
	    				m_messageRecordsArray.get(i).setSendstatus(2);
	    			}
	    		}
	    		m_messageRecordsAdapter.notifyDataSetChanged();
			}
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU")) // menu
	        {
	        	// Each broadcast carries one entry, which fills the first of three slots whose
	        	// label is blank. The menu button appears only when the third slot is filled, and
	        	// "none" set to true hides it.
	        	if (intent.getStringExtra("none").trim().equals("true"))
	        	{
	        		m_showMenuButton.setVisibility(View.GONE);
	        	}
	        	else
	        	{
    		        if (m_firstMenuLabel.trim().length() == 0)
    		        {
    		        	m_firstMenuLabel = intent.getStringExtra("label");
    		        	m_firstMenuUrl = intent.getStringExtra("url");
    		        	m_firstMenuButton.setText(m_firstMenuLabel);
    		        }
    		        else if (m_secondMenuLabel.trim().length() == 0)
    		        {
    		        	m_secondMenuLabel = intent.getStringExtra("label");
    		        	m_secondMenuUrl = intent.getStringExtra("url");
    		        	m_secondMenuButton.setText(m_secondMenuLabel);
    		        }
    		        else if (m_thirdMenuLabel.trim().length() == 0)
    		        {
    		        	m_thirdMenuLabel = intent.getStringExtra("label");
    		        	m_thirdMenuUrl = intent.getStringExtra("url");
    		        	m_thirdMenuButton.setText(m_thirdMenuLabel);
    		        	
    		        	m_showMenuButton.setVisibility(View.VISIBLE);  // show menubar now
    		        }
	    		}
	        }
	        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE"))
	        {
	        	// Robot broadcasts are ignored unless their workgroup name equals this
	        	// conversation's key.
	        	RobotJoinChat robotJoinChat = (RobotJoinChat)intent.getParcelableExtra("robot");
	        	if (robotJoinChat == null)
	        	{
	        		return;
	        	}
	        	String cId = m_comId + "_" +m_workgroupName;
	        	if (cId.equals(robotJoinChat.getWorkgroupname()) == true)
	        	{
	        		String content = "";
	            	// "none" as welcome text is replaced with a localized not-set message. For
	            	// example, welcome Hi plus one item with qid 11 and question Price gives
	            	// robot_message:Hi, then 11:Price, then 02 with the route-to-human label, each
	            	// after a blank line.
	            	if (robotJoinChat.getWelcometext().equals("none"))
	            	{
	            		content = "robot_message:"+getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_not_set"));
	            	}
	            	else
	            	{
	            		content = "robot_message:"+robotJoinChat.getWelcometext();
	            	}
	            	
	            	int itemscount = robotJoinChat.getItems().size();
	            	for (int i=0; i<itemscount; i++)
	            	{
	            		QuestionItem item = (QuestionItem) robotJoinChat.getItems().get(i);
	            		content = content + "\n\n"+ item.getQid() +":"+item.getQuestion();
	            	}
	            	
	            	String routehumanserviceString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));
					content = content + "\n\n02:"+routehumanserviceString;
			        // Stored under the workgroup name from the broadcast, which at this point
			        // equals this conversation's key.
			        String msgid = KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), robotJoinChat.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
				 	KFChatEntity entity = new KFChatEntity();
				 	entity.setMsgid(msgid);
	           		entity.setTimestamp(KFUtils.getDate());
	           		entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
	          		entity.setIssend(0);
	            		 
					entity.setContent(content);
					entity.setVoicelength("0");
					
					m_messageRecordsArray.add(entity);
					m_messageRecordsAdapter.notifyDataSetChanged();
				    m_messageRecordsListView.scrollToBottom();
				    
				    // Among the robot replies, only the join greeting vibrates.
				    KFUtils.doVibrate(getApplicationContext());
	        	}
	        }
	        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE"))
	        {
	        	KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
	        	RobotQueryAnswer robotQueryAnswer = (RobotQueryAnswer)intent.getParcelableExtra("robot");
	        	
	        	// Answers missing the object, the workgroup or the answer text are dropped before
	        	// use.
	        	if (robotQueryAnswer == null || robotQueryAnswer.getWorkgroupname() == null || robotQueryAnswer.getAnswertext() == null)
	        	{
	        		return;
	        	}
	        	
	        	String cId = m_comId + "_" + m_workgroupName;
	        	if (cId.equals(robotQueryAnswer.getWorkgroupname()) == true)
	        	{
	        		String content = "robot_message:"+robotQueryAnswer.getAnswertext();
	        		
	        		int itemscount = robotQueryAnswer.getItems().size();
	            	for (int i=0; i<itemscount;i++)
	            	{
	            		QuestionItem item = (QuestionItem) robotQueryAnswer.getItems().get(i);
	            		content = content + "\n\n"+ item.getQid() +":"+item.getQuestion();
	            	}
	            	
	            	
	            	String msgid = KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), robotQueryAnswer.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
	            	KFChatEntity entity = new KFChatEntity();
	           		entity.setMsgid(msgid);
	           		entity.setTimestamp(KFUtils.getDate());
	           		entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
	          		entity.setIssend(0);
	            		 
	          		entity.setContent(content);
	          		entity.setVoicelength("0");
	            		
	          		m_messageRecordsArray.add(entity);
	          		m_messageRecordsAdapter.notifyDataSetChanged();
	          		m_messageRecordsListView.scrollToBottom();
	        	}
	        }
	        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE"))  // 机器人答案
	        {
	        	KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
	        	RobotQueryAnswerBymsg robotQueryAnswerBymsg = (RobotQueryAnswerBymsg)intent.getParcelableExtra("robot");
	        	if ((m_comId + "_" + m_workgroupName).equals(robotQueryAnswerBymsg.getWorkgroupname()))
	        	{
	        		String content = "";
	        		// With no items, the notice holds a no-answer line plus option 01. Otherwise
	        		// it holds a found-answers line with one entry per item. Option 02 is added in
	        		// both cases.
	        		if (robotQueryAnswerBymsg.getItems().isEmpty())
	        		{
	        			String noanswerfoundString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_no_answer_found"));
	        			String getdefaultString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_get_default"));
	        			
	        			content = "robot_message:"+noanswerfoundString;
	            		content = content + "\n\n01:"+getdefaultString;
	        		}
	        		else
	        		{
	        			String foundedanswersString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_founded_answers"));
	        			
	        			content = "robot_message:"+foundedanswersString;
	        			
	        			int itemscount = robotQueryAnswerBymsg.getItems().size();
		            	for (int i=0; i<itemscount;i++)
		            	{
		            		QuestionItem item = (QuestionItem) robotQueryAnswerBymsg.getItems().get(i);
		            		content = content + "\n\n"+ item.getQid() +":"+item.getQuestion();
		            	}
	        		}
	        		
	        		String routehumanserviceString = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));
	        		content = content + "\n\n02:"+routehumanserviceString;
	            	String msgid = KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), robotQueryAnswerBymsg.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
	            	KFChatEntity entity = new KFChatEntity();
	           		entity.setMsgid(msgid);
	           		entity.setTimestamp(KFUtils.getDate());
	           		entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
	          		entity.setIssend(0);
	            		 
	          		entity.setContent(content);
	          		entity.setVoicelength("0");
	            		
	          		m_messageRecordsArray.add(entity);
	          		m_messageRecordsAdapter.notifyDataSetChanged();
	          		m_messageRecordsListView.scrollToBottom();
	        	}
	        	
	        }
	        else if (action.equals("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO"))
	        {
	        	// A transfer replaces both the agent and the workgroup name, so every later
	        	// KFMessageHelper call and broadcast check uses the new key.
	        	m_agentName = intent.getStringExtra("agentname");
	        	m_settingsManager.setAgentnickname(m_agentName, intent.getStringExtra("agentnickname"));
	        	m_settingsManager.setAgentavatar(m_agentName, intent.getStringExtra("agentavatar"));
	        	m_workgroupName = intent.getStringExtra("workgroupname");
	        	
	        	// 被转接后直接显示聊天窗口
	        	if (m_hideJoinChatCountDown == false)
	        	{
	    		    // A transfer also ends the waiting page and countdown if they were still
	    		    // running.
	    		    m_hideJoinChatCountDown = true;
	        	    m_progressBarRelativeLayout.setVisibility(View.GONE);
	        	}
		    }
	        else if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOW"))
	        {
	        	
	        	MsgPreKnow preKnow = (MsgPreKnow) intent.getParcelableExtra("msgpreknow");
		        // Sends the text currently in the input box, trimmed and converted, back to the
		        // agent named in the broadcast; the box is not cleared.
		        String inputString = m_inputEditText.getText().toString().trim();
		        String content = KFExpressionUtil.faceToCN(KFChatActivity.this, inputString);
	        	KFAPIs.msgPreKnowBack(m_comId + "_" + m_workgroupName,preKnow.getM_agentjid(),content,KFChatActivity.this);
	        	
	        }
  
        }  
    };
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Rebinds all rows after a long-press dialog closes, redrawing the row whose auto-link was
		// switched off.
		m_messageRecordsAdapter.notifyDataSetChanged();
	}

	
    /**
     * Mirrors KFRecorderService status broadcasts into m_voiceRecorder: is_recording sets state 1
     * or 0, and error_code is passed to setError. Intents with neither extra are ignored.
     */
    private class RecorderReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
            if (intent.hasExtra("is_recording")) 
            {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                
                m_voiceRecorder.setState(isRecording ? 1 : 0);
                
            } 
            else if (intent.hasExtra("error_code")) 
            {
                int error = intent.getIntExtra("error_code", 0);
                m_voiceRecorder.setError(error);
            }
        }
	}

    
    private BroadcastReceiver m_voiceRecordSDCardMountEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Any media eject, unmount or mount resets the recorder.
            m_voiceRecorder.reset();
        }
    };
    
    
    private void pickPhoto() 
	{
    	// Both picture paths first require a KFAPIs connection, calling visitorLogin otherwise,
    	// and both refuse robot mode.
    	if (!KFAPIs.isConnected())
    	{
    		KFUtils.showToast("zaltetro_offline_send_again_later", this);
    		KFAPIs.visitorLogin(KFChatActivity.this);
		    return;
    	}   
	    if (m_defaultRobot)	 // 机器人服务不提供发送图片
	    {
	    	KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
	    	return;
	    }
	    
	    // Before KitKat a generic image chooser is used; from KitKat on, the media store's
	    // external images are picked directly. Both return through SELECT_PIC_BY_PICK_PHOTO.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
	    {
	        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
	        intent.setType( "image/*" );
	        startActivityForResult( intent, SELECT_PIC_BY_PICK_PHOTO);
	    }
	    else
	    {
	        Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	    }
	}
	

	private void takePhoto() 
	{
		if (!KFAPIs.isConnected())
    	{
    		KFUtils.showToast("zaltetro_offline_send_again_later", this);
    		KFAPIs.visitorLogin(KFChatActivity.this);
		    return;
    	}
		if (m_defaultRobot)	 // 机器人服务不提供发送图片
	    {
	    	KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
	    	return;
	    }
		if (KFFileUtils.isSDCardExist()) 
		{
		    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		    // The capture name is kept in m_imageCaptureFileName, and the camera writes to the URI
		    // that KFFileUtils builds for the temp image of that name.
		    m_imageCaptureFileName = m_settingsManager.getUsername() + "_to_" + m_workgroupName + "_" + KFUtils.getPictureTimestamp();
		    m_photoUri = KFFileUtils.getUri(KFFileUtils.getTempImage(m_imageCaptureFileName), this);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, m_photoUri);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, m_photoUri);
		    startActivityForResult(intent,SELECT_PIC_BY_TAKE_PHOTO);
		}
		else 
		{
			KFUtils.showToast("zaltetro_record_voice_no_sdcard_exist", this);
		}
	}
	
	
	public void goLeaveMessage()
	{
		Intent intent = new Intent(this, KFLeaveMessageActivity.class);
  
        intent.putExtra("comId", m_comId);
        intent.putExtra("workgroupname", m_workgroupName);
  
        startActivityForResult(intent, START_LEAVE_MESSAGE);
	}
	
	
	// 图库，拍照 返回图片
	@SuppressLint("SdCardPath")
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) 
	{
		//请求码
	    if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
	      if (resultCode == RESULT_OK) {
	    	// Gallery result: a missing intent or URI shows an error toast. Otherwise the file
	    	// path is looked up in the media store's DATA column, falling back to the URI's path
	    	// when the query returns no cursor.
	    	if (intent == null)
	    	{
	    		KFLog.d("data == null");
	    		KFUtils.showToast("zaltetro_choose_picture_error", KFChatActivity.this);
	    	}
	    	else
	    	{	    		
                m_photoUri = intent.getData();
                
                if (m_photoUri == null) 
	    		{	    			
	    			KFLog.d("m_photourl == null");
	    			KFUtils.showToast("zaltetro_choose_picture_error", KFChatActivity.this);
	    		}
	    		else
	    		{
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                m_picturePath = null;
	                Cursor cursor = getContentResolver().query(m_photoUri,filePathColumn, null, null, null);
	                if (cursor != null) {
	                	KFLog.d("cursor != null");
	                    final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                    if (cursor.getCount()>0 && cursor.moveToFirst()) {
	                        m_picturePath = cursor.getString(columnIndex);
	                    }
	                    else
	                    {
	                    	KFLog.d("cursor.getCount() == 0");
	                    }
	                    cursor.close();
	                } else {
	                	KFLog.d("cursor == null");
	                    m_picturePath = m_photoUri.getPath();
	                }
	                
	                // With a path, the entry is shown as sent and the file is uploaded by that
	                // path.
	                if (m_picturePath != null) {
	                	KFLog.d("m_picturePath != null");
	                	
                    	String sessionid = sessionID();
	    			    KFChatEntity entity = new KFChatEntity();
	    				entity.setTimestamp(KFUtils.getDate());
	    				int isSend = 1;
	    				if (m_defaultRobot)
	    				{
	    		        	isSend = 2;
	    				}
	    				entity.setIssend(isSend);
	    				entity.setContent(m_picturePath + "");
	    				entity.setSessionid(sessionid);
	    				entity.setSendstatus(2);
	    				
	    			    m_messageRecordsArray.add(entity);
	    			    m_messageRecordsAdapter.notifyDataSetChanged();
	    				m_messageRecordsListView.scrollToBottom();
	    					
	    				(new KFNetworkUtils()).new UploadImageTask(m_comId+"_"+m_workgroupName, m_agentName, sessionid, this).execute(m_picturePath);
	                } else {
	                	// 无法取得文件路径时，读出图片另存到SD卡
	                	try {
	    					
	    					// No path: the image is decoded from the URI, saved as a .jpg under a
	    					// name with user, company and workgroup, uploaded from there, and the
	    					// bitmap recycled. Decode errors and a null bitmap show the error
	    					// toast, while a failed save is only logged.
	    					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), m_photoUri);
	    					
	    					if (bitmap != null)
	    					{
	    						m_imageCaptureFileName = m_settingsManager.getUsername() + "_to_" + m_comId + "_" + m_workgroupName + "_" + KFUtils.getPictureTimestamp() + ".jpg";
	    						m_picturePath = KFFileUtils.savePhotoToSDCard(m_imageCaptureFileName, bitmap);
	    						if (m_picturePath != null)
	    						{
	    							String sessionid = sessionID();
	    						    KFChatEntity entity = new KFChatEntity();
	    				            entity.setTimestamp(KFUtils.getDate());
	    				            int isSend = 1;
	    				            if (m_defaultRobot)
	    				            {
	    				            	isSend = 2;
	    				            }
	    				            entity.setIssend(isSend);
	    				            entity.setContent(m_picturePath + "");
	    				            entity.setSessionid(sessionid);
	    				            entity.setSendstatus(2);
	    				            
	    				            m_messageRecordsArray.add(entity);
	    				            m_messageRecordsAdapter.notifyDataSetChanged();
	    				            m_messageRecordsListView.scrollToBottom();
	    				            (new KFNetworkUtils()).new UploadImageTask(m_comId + "_" + m_workgroupName, m_agentName, sessionid, KFChatActivity.this).execute(m_picturePath);

	    						}
	    						else
	    						{
	    							KFLog.d("m_picturePath == null, zaltetro_choose_picture_error_4");
	    						}
	    						
	    					   bitmap.recycle();
	    					}
	    					else
	    					{
	    						KFLog.d("m_picturePath == null, zaltetro_choose_picture_error");
	    						KFUtils.showToast("zaltetro_choose_picture_error", this);
	    					}
	    				}
	    				catch (final FileNotFoundException ex) {
	    					KFLog.d(ex.toString());
	    					KFUtils.showToast("zaltetro_choose_picture_error", KFChatActivity.this);
	    				}
	    				catch (final IOException ex)
	    				{
	    					KFLog.d(ex.toString());
	    					KFUtils.showToast("zaltetro_choose_picture_error", KFChatActivity.this);
	    				}
	                    
	                }
	    		}
	    	}
	      }
	    } 
	  else if (requestCode == SELECT_PIC_BY_TAKE_PHOTO) 
	  {
		// Camera result: no URI is read. The path is rebuilt from m_imageCaptureFileName and used
		// both for the entry and for the upload.
		if (resultCode == RESULT_OK) 
		{
			String sessionid = sessionID();
		    KFChatEntity entity = new KFChatEntity();
            entity.setTimestamp(KFUtils.getDate());
            int isSend = 1;
            if (m_defaultRobot)
            {
            	isSend = 2;
            }
            entity.setIssend(isSend);
            entity.setContent(KFFileUtils.getTempImage(m_imageCaptureFileName).getPath() + "");
            entity.setSessionid(sessionid);
            entity.setSendstatus(2);
            m_messageRecordsArray.add(entity);
            m_messageRecordsAdapter.notifyDataSetChanged();
            m_messageRecordsListView.scrollToBottom();
           
            (new KFNetworkUtils()).new UploadImageTask(m_comId+"_"+m_workgroupName, m_agentName, sessionid, this).execute(KFFileUtils.getTempImage(m_imageCaptureFileName).getPath());
		}
	 }
	 else if (requestCode == START_SETTINGS_ACTIVITY) 
	 {
		if (resultCode == RESULT_OK) 
		{
			// When settings asked to clear, only the in-memory list is emptied here.
			Boolean doClearMessage = intent.getBooleanExtra("doclear", false);
			if (doClearMessage)
			{
			    m_messageRecordsArray.clear();   
			    m_messageRecordsAdapter.notifyDataSetChanged();
			}
		}
	 }
	 else if (requestCode == START_LEAVE_MESSAGE)
	 {
	    // Leave-message result: a success or failure notice, authored under the robot name, is
	    // stored and shown.
	    Boolean isMessageLeaved = intent.getBooleanExtra("ismessageleaved", false);
	    String content = "";
		if (isMessageLeaved)
		{
			content = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_success"));
		}
		else {
			content = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_failed"));
		}
		
		String msgid = KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), m_comId + "_" + m_workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
        KFChatEntity entity = new KFChatEntity();
        entity.setMsgid(msgid);
        entity.setTimestamp(KFUtils.getDate());
        entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
		entity.setIssend(0);
		 
		entity.setContent(content);
		entity.setVoicelength("0");
		
		m_messageRecordsArray.add(entity);
		m_messageRecordsAdapter.notifyDataSetChanged();
		m_messageRecordsListView.scrollToBottom();
	    	
	 }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. Success does nothing further, so the user
		// repeats the press or tap; refusal shows the explanation as a toast.
		switch (requestCode) {
			case CHECK_RECORD_AUDIO_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 权限申请成功
				} else {
					// 权限申请失败
					KFUtils.showToast("zaltetro_record_permission_tip", KFChatActivity.this);
				}
				break;
			case CHECK_CAMERA_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 权限申请成功
				} else {
					// 权限申请失败
					KFUtils.showToast("zaltetro_camera_permission_tip", KFChatActivity.this);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Show KFRateDialog
	 *  call back rateDialogCallback()
	 * @param agentname shouldCloseWhenRated
	 */
	private void showRateDialog(String agentname, Boolean shouldCloseWhenRated) {

		// Already rated: when closing, the close goes ahead without a dialog; otherwise only a
		// toast is shown.
		if (m_isAlreadyRatedBoolean) {

			if (shouldCloseWhenRated) {
				rateDialogCallback();
				return;
			}
			else {
				KFUtils.showToast("zaltetro_already_rated", KFChatActivity.this);
				return;
			}
		}

		KFRateDialog rateDialog = new KFRateDialog(m_comId, m_workgroupName, agentname,shouldCloseWhenRated, KFChatActivity.this);
		rateDialog.show();
	}

	/**
	 * There are three exits. With no agent, the screen finishes without server calls. In robot
	 * mode, the conversation is reset to "visitor" and the screen finishes, and closeChatSession
	 * still runs if an agent name is held and rating is required. Otherwise closeChatSession
	 * chooses between rating and closing.
	 */
	private void showCloseChatSessionDialog() {

		if (m_noAgentOnline)
		{
			m_isUserCloseChatSession = true;
			m_hideJoinChatCountDown = true;
			KFUtils.cancelToast();
			finish();
		} else if (m_defaultRobot) {
			m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, "visitor");
			m_isUserCloseChatSession = true;
			m_hideJoinChatCountDown = true;
			KFUtils.cancelToast();
			finish();

			if (!m_agentName.equals("visitor")) {
				if (m_mustRateAgentBoolean)
				{
					closeChatSession();
				}
			}
		} else {
			closeChatSession();
		}
	}

	/**
	 * Required rating shows the rate dialog in closing mode; otherwise the session is closed
	 * directly.
	 */
	public void closeChatSession() {		
		if (m_mustRateAgentBoolean)
		{
			showRateDialog(m_agentName, true);
		}
		else
		{
			rateDialogCallback();
		}
	}
	
	/**
	 * Ends the session. The flags stop the countdown and suppress the close-session notice in
	 * newMessageReceiver. KFAPIs.closeChatSession is then called with the visitor nickname and
	 * agent, the stored agent name is reset to "visitor", and the screen finishes.
	 */
	public void rateDialogCallback()
	{
		m_isUserCloseChatSession = true;
		m_hideJoinChatCountDown = true;
		KFAPIs.closeChatSession(m_comId, m_workgroupName, XmppTag.getInstance(this.getApplicationContext()).getNickname(), m_agentName,  KFChatActivity.this);
		m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, "visitor");
		KFUtils.cancelToast();
		finish();
	}
	
	/**
	 * Like rateDialogCallback, but it calls KFAPIs.leaveChatSession and keeps the stored agent
	 * name.
	 */
	public void leaveChatSession(){
		m_isUserCloseChatSession = true;
		m_hideJoinChatCountDown = true;
		KFAPIs.leaveChatSession(m_comId, m_workgroupName, XmppTag.getInstance(this.getApplicationContext()).getNickname(), m_agentName, KFChatActivity.this);
		KFUtils.cancelToast();
		finish();	
	}
	
	/**
	 * Removes the conversation's messages from the database and empties the list.
	 */
	public void clearMsgRecords() {
		KFMessageHelper.getMessageHelper(KFChatActivity.this).clearAllMessagesWithWorkgroup(m_comId + "_" + m_workgroupName);
		m_messageRecordsArray.clear();
		m_messageRecordsAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the entry's raw content, which for media entries is its path or tag.
	 */
	public void copyMsgRecord(int index) {
		KFChatEntity entity = m_messageRecordsArray.get(index);
		ClipboardManager cmb = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(entity.getContent());	  
	}
	
	/**
	 * Deletes the database row by id and any row with the same msgid, then removes the entry from
	 * the list.
	 */
	public void deleleMsgRecord(int index) {
		KFChatEntity entity = m_messageRecordsArray.get(index);
		KFMessageHelper.deleteMessageById(entity.getId());
		KFMessageHelper.deleteMessageByMsgId(entity.getMsgid());
		m_messageRecordsArray.remove(index);
		m_messageRecordsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Media variant: it deletes by id only and removes the local file for .amr or .wav content;
	 * image files stay on disk.
	 */
	public void deleteImageAmrMsgRecord(int index) {
		KFChatEntity entity = m_messageRecordsArray.get(index);
		KFMessageHelper.deleteMessageById(entity.getId());
		m_messageRecordsArray.remove(index);
		m_messageRecordsAdapter.notifyDataSetChanged();
		
		if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")) 
		{
			File file = new File(entity.getContent());
	        if (file.exists()) {
	            file.delete();
	        }
		}
	}
	
	/**
	 * Restarts the 30-second countdown after a timeout, with the first tick after one second.
	 */
	public void requestAgain()
	{
		m_joinChatCountDownNumber = 30;
        m_joinChatHandler.postDelayed(countDownThread, 1000);
	}
	
	/**
	 * Gives up waiting: leaves the session and finishes without changing the flags.
	 */
	public void cancelRequest()
	{
		KFAPIs.leaveChatSession(m_comId, m_workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), m_agentName, KFChatActivity.this);
		KFUtils.cancelToast();
        finish();
	}

	// 连接客服倒计时，每3秒请求一次，倒计时结束弹出超时对话框
	private Runnable countDownThread = new Runnable() {
        // One tick per second while the flag is clear. A join request goes out whenever the count
        // is a multiple of 3, so starting from 30, requests are sent at 30, 27, down to 3, ten in
        // all. At 0 the timeout dialog is posted, and the loop stops until requestAgain.
        public void run() {
			
        	if ((m_joinChatCountDownNumber > 0) && (m_hideJoinChatCountDown == false))
        	{
        		KFLog.d(String.valueOf(m_joinChatCountDownNumber));
        		if (m_joinChatCountDownNumber % 3 == 0)
        		{
        			KFAPIs.joinChatSession(m_comId, m_workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), KFChatActivity.this);
        		}
        		m_joinChatHandler.postDelayed(countDownThread, 1000);
	            m_joinChatCountDownNumber = m_joinChatCountDownNumber - 1;
        	}
        	else if ((m_joinChatCountDownNumber == 0) && (m_hideJoinChatCountDown == false))
        	{
				m_joinChatHandler.post(showAlertRunnabe);
        	}
    	}
     };
     	 
     
     /**
      * Schedules a status check on the calling thread's looper after mills milliseconds; callers
      * in this class pass 30,000.
      */
     public void timerDelayUpdateMsgSendStatus(long mills,String msgid)
     {
		 Handler timerDelayUpdateMsgSendStatushandler = new Handler();
		 timerDelayUpdateMsgSendStatushandler.postDelayed(new Runnable() {
		   public void run() {
			   
			   // Status 1 after the delay means no ack arrived. The row becomes 3, and the list is
			   // rebuilt from the database with as many rows as it had, starting at offset 0, then
			   // sorted; with 12 entries shown, rows 0 to 11 of the query are reloaded.
			   if (KFMessageHelper.getMessageSendstatusWith(msgid) == 1)  // 查数据库，判断message发送状态 -- 1没成功，2成功
		   	    {
				  KFMessageHelper.updateMessageSendstatus(msgid, 3);
				  
				  // update listview
				  int msgcount = m_messageRecordsArray.size();
		    	   	 
		          m_messageRecordsArray.clear();   
		          ArrayList<KFChatEntity> records = KFMessageHelper.getMessages(m_comId + "_" + m_workgroupName, 0,msgcount);
		          for (int i=0; i<records.size(); i++)
		          {
		    		  m_messageRecordsArray.add(records.get(i));
		          }
		    	   	    
		    	  if (m_messageRecordsArray.size() > 0)
		    	  {
		    		  Collections.sort(m_messageRecordsArray);
		          }
		    	m_messageRecordsAdapter.notifyDataSetChanged();
		   	   }   	   
		   	
		   }
		  }, mills);
    	 
     }

	/**
	 * Posted by countDownThread when the count reaches 0.
	 */
	private Runnable showAlertRunnabe = new Runnable() {
        public void run() {
        	KFTimeOutDialog timeOutDialog = new KFTimeOutDialog(KFChatActivity.this);
			timeOutDialog.show();
    	}
     };

     /**
      * Adds an entry on the user's side under the robot name, stored with status 2 and shown as
      * sent, without sending it anywhere.
      */
     public void appendMessage(String content, Boolean issend)
     {
     	String sessionid = sessionID();
     	
    	String msgid = KFMessageHelper.getMessageHelper(this).addMessage(sessionid, m_comId + "_"+ m_workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, content, 1, 1, 2, "0");
	                 	
	    KFChatEntity entity = new KFChatEntity();
	    entity.setMsgid(msgid);
	    entity.setTimestamp(KFUtils.getDate());
	    entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);	            		
		entity.setIssend(1);	            		 
		entity.setContent(content);
		entity.setVoicelength("0");
		entity.setSessionid(sessionid);
		entity.setSendstatus(2);
		            		
		m_messageRecordsArray.add(entity);
		m_messageRecordsAdapter.notifyDataSetChanged();
		m_messageRecordsListView.scrollToBottom();
     }
     
     /**
      * With body text, a subject names the agent, which is stored, hides the waiting page and ends
      * no-agent mode. A session id is stored in settings only, so m_sessionId and sessionID() keep
      * their current value. The entry is then shown and the device vibrates.
      */
     public void messageReceived(String msgid, String sessionid, String from, String body, String subject, String thread,String voiceLength)
     {
    	    if ( (null != body) && (body.trim().length() > 0))
    	    {
    	    	if ((null != subject) && subject.trim().length() > 0)
    	    	{
    	    		m_agentName = subject;
    	    		m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, subject);
    	    		m_progressBarRelativeLayout.setVisibility(View.GONE);
    	    		m_noAgentOnline = false;
    	    	}
    			if ((null != sessionid) && sessionid.trim().length() > 0)
    			{
    				m_settingsManager.setChatSessionId(m_comId + "_" + m_workgroupName, sessionid);
    			}
    			
            	if (m_hideJoinChatCountDown == false)
            	{
        		    m_hideJoinChatCountDown = true;
            	    m_progressBarRelativeLayout.setVisibility(View.GONE);
            	}
    	    	
            	KFChatEntity entity = new KFChatEntity();
            	entity.setMsgid(msgid);
            	entity.setTimestamp(KFUtils.getDate());
            	// The subject is the author shown for the entry; with a blank subject the entry
            	// carries that blank value.
            	entity.setAgentname(subject);
            	
            	entity.setIssend(0);
            	entity.setContent(body);
            	entity.setVoicelength(voiceLength);
            	
            	m_messageRecordsArray.add(entity);
            	m_messageRecordsAdapter.notifyDataSetChanged();
            	m_messageRecordsListView.scrollToBottom();
            	
            	KFUtils.doVibrate(getApplicationContext());
    	    }
    	    else if ((null != thread) && (thread.equals("system")) && (body.trim().length() == 0))
    	    {
    	    	// An empty system message only updates the agent name and the waiting page;
    	    	// nothing is listed.
    	    	if ((null != subject) && subject.trim().length() > 0)
    	    	{
    	    		m_agentName = subject;
    	    		m_settingsManager.setAgentname(m_comId + "_" + m_workgroupName, subject);
    	    		m_progressBarRelativeLayout.setVisibility(View.GONE);
    	    	}
    	    	
    	    	if (m_hideJoinChatCountDown == false)
            	{
        		    m_hideJoinChatCountDown = true;
            	    m_progressBarRelativeLayout.setVisibility(View.GONE);
            	}
    	    }
    	    else
    	    {
    	    	// Any other message only vibrates.
    	    	KFUtils.doVibrate(getApplicationContext());
    	    }
     }
     
    /*
	  *
	  * 获取当前会话有效sessionid
	  *
	*/
	 public String sessionID()
	 {
		  // Returns the conversation's session id when it is not blank, else a value from
		  // KFUtils.getMessageId.
		  if (null != m_sessionId && m_sessionId.trim().length() > 0)
		  {
			  return m_sessionId;
		  }
		  return KFUtils.getMessageId();
	 }
	 
	 
	 /**
	  * Empties the list in memory only; stored messages remain in the database.
	  */
	 public void refresh()
	 {
		m_messageRecordsArray.clear();
		m_messageRecordsAdapter.notifyDataSetChanged();
	 }
	 
	 
	 /**
	  * Sends through KFTools and starts the same 30-second status check as the text send.
	  */
	 public void sendMessage(String content, String msgid, String sessionid, String type)
	 {
		KFTools.sendMessage(m_comId, m_workgroupName, content, m_agentName, msgid, sessionid, type, this); 
		timerDelayUpdateMsgSendStatus(30 * 1000, msgid);
	 }
	 
	
	
	 /**
	  * Set in onCreate and cleared in onDestroy, so callers get null before creation and after
	  * destruction.
	  */
	 public static KFChatActivity getInstance(){
	       return m_instance;
	 }
	 
	    @Override
	    public void startActivity(Intent intent) {
	    	
	    	// Intents whose string form contains "mailto" are started only when some activity
	    	// resolves them; otherwise a toast is shown. All other intents pass straight through.
	    	if (intent.toString().indexOf("mailto") != -1)
	    	{
		    	PackageManager pm = getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
				if (activities == null || activities.size() == 0) {
					KFUtils.showToast("zaltetro_no_email_client_found", this);
					return;
				}
	    	}
	    	super.startActivity(intent);
	    }

}
