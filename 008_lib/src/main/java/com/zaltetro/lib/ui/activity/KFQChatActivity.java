/*
 * Runs a customer-service chat screen for one workgroup. onCreate joins the workgroup's queue, and
 * onResume loads the newest page of stored messages from KFChatDbHelper into a ChatAdapter.
 * messageReceiver appends arriving or uploaded messages and records the room JID, which
 * sendMessage requires before it will send any text. In voice mode, onTouchEvent drives
 * press-and-hold recording through KFRecorder: it times the press, then either deletes the file or
 * passes it to an upload task. A three-page ViewPager of emoji grids inserts image spans into the
 * input field. Leaving through the back key or the back button asks for confirmation, leaves the
 * queue, and then either starts a rating task or finishes.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.db.KFChatDbHelper;
import com.zaltetro.lib.interfaces.KFIntent;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.chat.ChatAdapter;
import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFExpressions;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFPullToRefreshListView;
import com.zaltetro.lib.utils.KFRefreshListener;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppBuddies;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无ABS版本的接待客户的聊天界面
 */
public class KFQChatActivity extends Activity implements
		MediaPlayer.OnCompletionListener, View.OnClickListener,
    KFRecorder.OnStateChangedListener{
	
	/**
	 * Main-thread handler. It posts the 300 ms loading-hint swap, the 500 ms hint dismissals and
	 * the repeating voiceLevelTask, and stopVoiceRecording removes its pending recorder tasks.
	 */
	Handler handler = new Handler();
	
	/*
	 * 聊天相关的标题
	 */
	private Button sendButton;
	private Button backButton;
	private ImageButton rightButton;
	private TextView titleView;
	
	/*
	 * 聊天区域
	 */
	EditText messageInput;
	/**
	 * Pull-to-refresh list of chat rows. Its refresh listener in initViews replaces the adapter
	 * with a larger list loaded from the database.
	 */
	KFPullToRefreshListView listView;
	ChatAdapter adapter;
	/**
	 * Raw list that the current ChatAdapter displays. sendMessage and messageReceiver add to it in
	 * place and then call notifyDataSetChanged. The refresh callbacks instead build a new list,
	 * give it to a new adapter and assign it back here.
	 */
	List messages;
	
	/*
	 * 文字,录音模式切换
	 */
	//标记：是否为录音模式
	boolean voiceMode = false;
	
	//标记：录音状态 1 录音未开始 2 录音已开始
	private int recordState = 1;
	
	TextView recordButton;
	RelativeLayout bottomLayout;

	/**
	 * Popup shown on ACTION_DOWN in voice mode. It is hidden on cancel, on a successful release,
	 * or 500 ms after a too-short or too-long hint.
	 */
	View recordHintWindow; // 录音等待界面
	
	LinearLayout recordLoadingHint; // 显示正在载入录音的界面
	LinearLayout recordingHint; // 显示正在录音信息的界面
	LinearLayout recordTooShortHint; // 录音时间太短的提示界面
	LinearLayout recordTooLongHint;

	/**
	 * Cancel target. onTouchEvent reads its window position, width and height on every event to
	 * test whether the finger lies inside it.
	 */
	private LinearLayout cancelLayout;

	private ImageView cancelBg;
	private ImageView cancelIcon;
	
	/**
	 * Text/voice mode toggle. The anonymous listener set in initViews replaces the Activity
	 * listener that is assigned first, because a view holds only one click listener.
	 */
	ImageView popUpButton; //弹出 文字/录音模式 切换菜单
	private ImageView amplitudeView;

	//录音相关成员
	private String voiceFileName;
	/**
	 * Set on ACTION_DOWN. recordEndTime is set on release, and recordSeconds is their difference
	 * in whole seconds.
	 */
	private long recordStartTime;
	private long recordEndTime;
	private int recordSeconds;
	//录音：时长是否合格 默认为false
	boolean recordTooShort = false;
	
	/*
	 * 文件类型选择按钮
	 */
	public ImageView normalTypeButton;
	/**
	 * Shown in place of normalTypeButton while the extra-functions panel is open; onClick swaps
	 * the two back and forth.
	 */
	public ImageView focusedTypeButton;
	
	/*
	 * 选择文件类型按钮
	 */
	private ImageView emojiButton;
	private ImageView pictureButton;
	
	/*
	 * 表情窗口(三个)
	 */
	public ViewPager viewPager;
	/**
	 * Backing list for the emoji PagerAdapter: grid1, grid2 and grid3 in page order.
	 */
	ArrayList<View> pageViews;
	/**
	 * Each faceImagesN array holds 24 drawable ids, and the matching faceNamesN array comes from
	 * KFExpressions. The grid click handler looks up the name at the same index.
	 */
	int[] faceImages1;
	String[] faceNames1;
	int[] faceImages2;
	String[] faceNames2;
	int[] faceImages3;
	String[] faceNames3;
	/**
	 * Extra-functions panel, which holds the emoji and picture buttons. Only onClick opens it;
	 * switching to voice mode, the emoji button and the focused type button all close it.
	 */
	public LinearLayout extendFunsLayout;
	//页面选择指示
	public LinearLayout pageSelectLayout;
  /**
   * Page indicators. All three start hidden, and GuidePageChangeListener shows exactly one when a
   * page is selected.
   */
  ImageView page0Indicator;
  ImageView page1Indicator;
  ImageView page2Indicator;
	
	/*
	 * 表情具体窗口
	 */
	private GridView grid1;
	GridView grid2;
	GridView grid3;
	
	private String windowTitle; //窗口标题(与谁交流时使用)
	//排队相关
	String workgroupName;
	/**
	 * Room JID that text is sent to. It stays null until a MUC_JOINED broadcast arrives, and
	 * sendMessage refuses to send while it is null.
	 */
	String peerJid;
	
	//聊天图片
	private String photoPath;
	
	//设置
	KFSettingsManager settingsManager;
	
	//声音提示
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	
	/*
	 * ============================================================
	 * 基础变量定义
	 */
	//语音文件类型
	private String recordMimeType = "audio/amr";
	//是否已暂停
	private boolean pausedRecording = false;
	/**
	 * Recorder shared by the touch-driven recording flow, the lifecycle methods, mediaReceiver and
	 * RecorderReceiver.
	 */
	KFRecorder recorder;
	private RecorderReceiver recorderReceiver;
	/**
	 * Set when startRecording finds no mounted storage or no free space, cleared when a
	 * media-mounted broadcast arrives, and carried across recreation in the saved recorder bundle.
	 */
	boolean sampleInterrupted = false;
	/**
	 * Set only by handleIntent, and only when the incoming intent's type is audio/amr. onPause and
	 * onNewIntent use it to decide whether to stop or reset the recorder.
	 */
	private boolean fromIntent = false;
	private String errorMessage = null;
	/**
	 * Byte limit for a recording; -1 means no limit. It comes from the MAX_BYTES extra in
	 * handleIntent or from saved state, and startRecording passes it to both the recorder and
	 * remainingTimeCalculator.
	 */
	private long maxFileSize = -1;
	private KFRemainingTimeCalculator remainingTimeCalculator;
	/**
	 * Created and registered once by registerMediaReceiver in onCreate. onDestroy unregisters it
	 * and sets it back to null.
	 */
	private BroadcastReceiver mediaReceiver = null;
	
	//数据库相关
	KFChatDbHelper dbHelper;
	/**
	 * Row offset and page size for database paging. onResume resets the offset to 0, and the
	 * refresh callbacks move it by pageSize.
	 */
	int pageOffset = 0;
	int pageSize = 5;
	
	/*
	 * 语音计时任务
	 */
	private Runnable voiceTimerTask = new Runnable() {
		// Acts only while recordState is 2. It hides the hint, stops the recording, deletes the
		// partly written file and returns to state 1. stopVoiceRecording removes it from the
		// handler.
		public void run() {
			switch (recordState) {
			case 2:
				recordHintWindow.setVisibility(View.GONE);
				KFLog.dd("into record timer stop");
				stopVoiceRecording();
                // Builds the path the same way onTouchEvent does, so the file deleted here is the
                // one just recorded under voiceFileName.
                File voiceFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
                if (voiceFile.exists())
                    voiceFile.delete();
				// Returning to 1 lets the next ACTION_DOWN start a new recording.
				recordState = 1;
				break;
			default:
				break;
			}	
	}};
	
	/*
	 * 振幅监控任务
	 */
	Runnable voiceLevelTask = new Runnable() {
		// Maps the recorder's peak amplitude to one of seven images. For example, 2500 falls in
		// 2000 to 3999 and shows amp3. A value of exactly 14000 matches no branch and leaves the
		// previous image. The task then reposts itself every 300 ms until stopVoiceRecording
		// removes it.
		public void run() {
			int i = recorder.getMaxAmplitude();
			
			// 根据获得的振幅大小来改变界面
			if (i >= 0 && i < 1000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp1"));
			else if (i >= 1000 && i < 2000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp2"));
			else if (i >= 2000 && i < 4000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp3"));
			else if (i >= 4000 && i < 6000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp4"));
			else if (i >= 6000 && i < 10000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp5"));
			else if (i >= 10000 && i < 14000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp6"));
			else if (i > 14000)
				amplitudeView.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_voice_amp7"));

			// 间隔300ms在调用此方法
			handler.postDelayed(voiceLevelTask, 300);
		}
	};
	
	/**
	 * Order matters here. The recorder and its receivers exist before saved state is restored, and
	 * initViews runs before initFacePages and before titleView.setText, because both use views and
	 * arrays that initViews assigns.
	 */
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        KFLog.dd("oncreate");
        
        // Layouts, ids, drawables and strings are all resolved by name through KFResUtil rather
        // than through a generated R class.
        setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_qchat_activity"));
        
        settingsManager = KFSettingsManager.getSettingsManager(this);
        
        //数据库对象
        dbHelper=KFChatDbHelper.getInstance(this);
        
        //录音与存储相关
        recorder = new KFRecorder(this);
        // The Activity is the state listener, but onStateChanged and onError have empty bodies, so
        // recorder state changes cause no UI update here.
        recorder.setOnStateChangedListener(this);
        recorderReceiver = new RecorderReceiver();
        remainingTimeCalculator = new KFRemainingTimeCalculator();
        // Registered in onCreate and unregistered in onDestroy, so eject and mount events are
        // handled for the Activity's whole life, not only while it is resumed.
        registerMediaReceiver();
        
        // 恢复对象状态
        if (icicle != null) {
        	// Reads the bundle written by onSaveInstanceState. It is absent when no sample existed
        	// at save time, and then nothing is restored.
        	Bundle recorderState = icicle.getBundle("recorder_state");
        	if (recorderState != null) {
        		recorder.restoreState(recorderState);
        		sampleInterrupted = recorderState.getBoolean("sample_interrupted", false);
        		maxFileSize = recorderState.getLong("max_file_size", -1);
        	}
        }
        
        // 设置滑动音量键控制音量媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 处理可能的intent
        if(fromIntent){
        	recorder.reset();
		}
        
        //初始化控件
        initViews();
        // Must follow initViews, since it reads faceImages1 and attaches its adapter to viewPager,
        // and both are assigned there.
        initFacePages();
        
        // workgroupName keys the database queries, the queue join and leave, the upload tasks and
        // the settings entry below. windowTitle only labels the title bar.
        windowTitle = getIntent().getStringExtra("wintitle");
        workgroupName = getIntent().getStringExtra("workgroupName");
        
        titleView.setText(windowTitle);
        // Stores the workgroup in shared settings so code outside this Activity can tell which
        // workgroup is active.
        settingsManager.setCurrentWorkgroupName(workgroupName);
        
        //去排队
        KFInterfaces.joinQueue(workgroupName, this);

    }
    
    /**
     * Registers messageReceiver here, and onStop unregisters it. Broadcasts that arrive while the
     * screen is stopped never reach the list, and onResume then reloads from the database.
     */
    @Override
	protected void onStart() {
		super.onStart();     
		
		KFLog.dd("onStart");
		
		IntentFilter filter = new IntentFilter("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		filter.addAction("com.zaltetro.lib.action.XMPP.MUC_JOINED");
		// On API 33 and above the receiver is registered as not exported, so only broadcasts sent
		// from this app are delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, filter);
		}

	}
    
    /**
     * Rebuilds the adapter from the first page of stored messages on every resume. Messages
     * written to the database while the screen was in the background therefore appear when it
     * comes back.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		KFLog.dd("onResume");
		
		// 载入聊天记录
		pageOffset=0;
		// Fetches pageSize (5) rows starting at offset 0 for this workgroup. Row order comes from
		// KFChatDbHelper.
		messages = dbHelper.getMessages(workgroupName, pageOffset, pageSize);
		adapter = new ChatAdapter(KFQChatActivity.this, messages);
		listView.setAdapter(adapter);
		// Selects the last row so the newest message is visible after the reload.
		listView.setSelection(listView.getCount() - 1);
		
		String newMimeType = "audio/amr";
		// Resets the recorder only if the screen was paused and the wanted MIME type differs from
		// the one in use. The flag is then cleared so the check runs once per pause.
		if (pausedRecording && !TextUtils.equals(newMimeType, recordMimeType)) {
			recorder.reset();
			recordMimeType = newMimeType;
		}
		
		pausedRecording = false;

		// If the recorder cannot bring its state into line with the recording service, it is reset
		// instead of being left in a stale state.
		if (!recorder.syncStateWithService()) {  
			recorder.reset();
		}

		// 1: 正在录音
		if (recorder.state() == 1) {
			// When the recorder reports state 1, a sample whose name does not end in .amr is
			// discarded. Otherwise the remaining-time calculator is given the AMR bit rate of
			// 16384.
			File sample = recorder.sampleFile();
				if (!(sample.getName().endsWith(".amr"))) {		
					recorder.reset();
				} else if (AUDIO_AMR.equals(recordMimeType)) {
					remainingTimeCalculator.setBitRate(16384);
				}
		} else {
				// In any other state, a recorder that still points at a file which no longer
				// exists on disk is reset.
				File sampleFile = recorder.sampleFile();
				if (sampleFile != null && !sampleFile.exists()) {
					recorder.reset();
				}
		}
		
		// Registered here and unregistered in onPause, so recorder-service broadcasts are handled
		// only while the screen is resumed.
		IntentFilter recordingFilter = new IntentFilter();
		recordingFilter.addAction("com.android.soundrecorder.broadcast");
		registerReceiver(recorderReceiver, recordingFilter);
		
    	// 录音进行中时通知录音服务
		if(KFRecorderService.isRecording()){
			// Sends the recorder service an action_type of 4 while it is recording; onPause sends
			// 3 in the same situation.
			Intent i = new Intent(this, KFRecorderService.class);
			i.putExtra("action_type", 4);
		    startService(i);
		}
	}

    @Override
	protected void onPause() {
		super.onPause();
		
		KFLog.dd("onPause");

		/*
		 *	如果没有录音或文件大小有限制则停止录音
		 */
		if (recorder.state() != 1 || fromIntent || maxFileSize != -1) {
			// Stops the recorder when its state is not 1, when the screen was opened for an
			// audio/amr request, or when a size limit is set. It then cancels the notification
			// with the fixed id used below.
			recorder.stop();

			// 取消正在运行的通知记录
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(62343234);
		}
		
		// Undoes the registration made in onResume; the field is set once in onCreate.
		if(recorderReceiver!=null)
			unregisterReceiver(recorderReceiver);
		// Read by the next onResume to decide whether a MIME-type change should reset the
		// recorder.
		pausedRecording = true;
		
		// 录音进行中时通知录音服务
		if(KFRecorderService.isRecording()){
			Intent i = new Intent(this, KFRecorderService.class);
			i.putExtra("action_type", 3);
		    startService(i);
		}	

	}
    
    @Override
	protected void onStop() {
		super.onStop();
		
		KFLog.dd("onStop");
		
		// Pairs with the registration in onStart.
		unregisterReceiver(messageReceiver);
		
	}
    
    @Override
    protected void onDestroy(){
		super.onDestroy();
		
		KFLog.dd("onDestroy");
		
		// The field is cleared after unregistering, so a later call to registerMediaReceiver would
		// register a fresh receiver.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		
		// Releases the notification player created in initViews; notifyNewMessage must not run
		// after this.
		mediaPlayer.release();
		
	}
    
    /**
     * Handles only the first back-key event of a press (repeat count 0), which opens the same
     * confirm dialog as the back button. It returns false without calling super for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this).setMessage("确定要退出会话?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {     
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0); 
						
					//排队取消
					 KFInterfaces.leaveQueue(workgroupName, KFQChatActivity.this);
					
					 // The rating task starts only when both enable_rate_worker and
					 // new_message_popup are true (each defaults to true). Otherwise the Activity
					 // finishes directly after leaving the queue.
					 if(settingsManager.getBoolean("enable_rate_worker", true) && settingsManager.getBoolean("new_message_popup", true)){
						 new KFPopupRateAsyncTask(KFQChatActivity.this, 
								 KFQChatActivity.this, 
								 false,
								 settingsManager.getString("popup_rate_title"),
								 workgroupName,
								 settingsManager.getString("im_jid"),
								 settingsManager.getUsername(),
								 settingsManager.getString("user_signature"),
								 settingsManager.getUsername(),
								 settingsManager.getUserChannelID(workgroupName),
								 settingsManager.getString("traceid")).execute();

					 }
					 else {
						 KFQChatActivity.this.finish(); 
					 }					
					 

				}         
			}).setNegativeButton("取消", null).create().show();
		  }
		  return false;
	   } 
    
    /**
     * Compares fromIntent before and after handleIntent. The recorder is reset when the new intent
     * is an audio/amr request or when the flag changed in either direction.
     */
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean oldFromIntent = fromIntent;
		handleIntent(intent);
		if (fromIntent || (oldFromIntent != fromIntent)) {
			recorder.reset();
		}
	}
    
    /**
     * The only MIME type this screen records; startRecording throws for any other.
     */
    private static final String AUDIO_AMR = "audio/amr";
    
    /**
     * An intent of type audio/amr marks the screen as opened for capture. Any other non-null type
     * cancels and finishes. A null type keeps the default and still reads the MAX_BYTES extra,
     * which defaults to -1 (no limit).
     */
    private void handleIntent(Intent intent) {
		recordMimeType = AUDIO_AMR;
		fromIntent = false;
		if (intent != null) {
			String type = intent.getType();
			if (AUDIO_AMR.equals(type)){
				recordMimeType = type;
				fromIntent = true;
			} else if(type != null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			final String EXTRA_MAX_BYTES = "android.provider.MediaStore.extra.MAX_BYTES"; 
			maxFileSize = intent.getLongExtra("android.provider.MediaStore.extra.MAX_BYTES", -1);
		}
		// Restores the AMR type after either branch, so recordMimeType ends as audio/amr whenever
		// handleIntent runs to the end.
		recordMimeType = AUDIO_AMR;
	}
    
    /**
     * Runs only for configuration changes the manifest declares as handled; otherwise the Activity
     * is recreated and onSaveInstanceState applies.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
    }
    
    /*
	 * 保存Activity销毁之前的状态
	 * @param icicle 存储bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		
		// With an empty sample, no recorder bundle is written, so onCreate finds nothing to
		// restore.
		if (recorder.sampleLength() == 0) return;
		Bundle recorderState = new Bundle();
		// The recorder's own state is saved only when its state is not 1. The interruption flag
		// and size limit are stored in either case.
		if (recorder.state() != 1) {
			recorder.saveState(recorderState);
		}
		
		recorderState.putBoolean("sample_interrupted", sampleInterrupted);
		recorderState.putLong("max_file_size", maxFileSize);
		icicle.putBundle("recorder_state", recorderState);
	}
	
	/**
	 * Sends the music-service command broadcast with "pause", so a player listening for it stops
	 * during recording. Nothing here checks whether any receiver acted on it.
	 */
	private void pauseMusic() {
		// music app
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		sendBroadcast(intent);
	}
	
	/**
	 * Checks in order that external storage is mounted and that the calculator reports free disk
	 * space. Either failure sets sampleInterrupted and shows a toast without starting. Only when
	 * both pass does it pause music and start the recorder.
	 */
	private void startRecording(String fileName) {
		remainingTimeCalculator.reset();
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sampleInterrupted = true;
			errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_insert_sd_card"));
			KFMainService.displayToast(errorMessage, null, false);
		} else if (!remainingTimeCalculator.diskSpaceAvailable()) {
			sampleInterrupted = true;
			errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_storage_is_full"));
			KFMainService.displayToast(errorMessage, null, false);
		} else {
			pauseMusic();
			
			boolean useaacformat = false;
			
			// Guards the single supported type before any recorder call.
			if (!AUDIO_AMR.equals(recordMimeType))
				throw new IllegalArgumentException("Invalid output file type requested");
			remainingTimeCalculator.setBitRate(16384);
			
			// useaacformat is fixed to false just above, so the recorder always receives 3 here
			// and the ".amr" extension.
			int outputfileformat = useaacformat ? 4 : 3;
			
			recorder.startRecording(outputfileformat, fileName, ".amr", useaacformat, maxFileSize);
			
			// A file-size limit is passed to the calculator only when one was supplied through
			// MAX_BYTES or saved state.
			if (maxFileSize != -1) {
				remainingTimeCalculator.setFileSizeLimit(recorder.sampleFile(), maxFileSize);
			}
		}
	}
    
	/**
	 * Each branch resolves the clicked view's id by resource name through KFResUtil and compares
	 * it with the view that fired.
	 */
	public void onClick(View view){        
        if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_btn_back")){
        	new AlertDialog.Builder(this).setMessage("确定要退出会话?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {     
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0); 
						
					KFInterfaces.leaveQueue(workgroupName, KFQChatActivity.this);
										
					if(settingsManager.getBoolean("enable_rate_worker", true) && settingsManager.getBoolean("new_message_popup", true)){
						new KFPopupRateAsyncTask(KFQChatActivity.this, 
								 KFQChatActivity.this, 
								 false,
								 settingsManager.getString("popup_rate_title"),
								 workgroupName,
								 settingsManager.getString("im_jid"),
								 settingsManager.getUsername(),
								 settingsManager.getString("user_signature"),
								 settingsManager.getUsername(),
								 settingsManager.getUserChannelID(workgroupName),
								 settingsManager.getString("traceid")).execute();

					 }
					 else {
						 KFQChatActivity.this.finish(); 
					 }					

				}         
			}).setNegativeButton("取消", null).create().show();
        	
        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_btn_send")){  
        	sendMessage();
        	
        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_right_btn")){
        	// 弹出个人资料窗口
        	openProfile();
        	  	
        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("type_select_normal_btn")){  
            // 隐藏键盘
            toggleKeyboard(false);
            
            // Opening the panel swaps the type buttons, so the focused button can close it again.
            normalTypeButton.setVisibility(View.GONE);
            focusedTypeButton.setVisibility(View.VISIBLE);
            
            extendFunsLayout.setVisibility(View.VISIBLE);
        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("type_select_focused_btn")){  

            // 显示键盘
            toggleKeyboard(true);
            
            // Closing restores the keyboard and hides every panel: the extra functions, the emoji
            // pager and its indicators.
            normalTypeButton.setVisibility(View.VISIBLE);
            focusedTypeButton.setVisibility(View.GONE);
            
            viewPager.setVisibility(View.GONE);
            extendFunsLayout.setVisibility(View.GONE);
            pageSelectLayout.setVisibility(View.GONE);

        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("chatting_biaoqing_btn")){  
	          // 隐藏键盘
       		toggleKeyboard(false);
	          
	       	// The emoji panel replaces the extra-functions panel. If voice mode is on, it also
	       	// switches back to text input so the chosen emoji has a field to go into.
	       	extendFunsLayout.setVisibility(View.GONE);
	       	
	       	// 显示表情选择
	       	viewPager.setVisibility(View.VISIBLE);
            pageSelectLayout.setVisibility(View.VISIBLE);
	       	
	       	if (voiceMode) { // 如果处于语音输入模式, 则转到输入模式
		    		messageInput.setFocusableInTouchMode(true);		
		    		messageInput.requestFocus();
		    		
		            recordButton.setVisibility(View.GONE);		        
		    		bottomLayout.setVisibility(View.VISIBLE);
		    		
		            voiceMode = false;
		            popUpButton.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_chatting_setmode_msg_btn"));
            }
        }
        else if (view.getId() == KFResUtil.getResofR(this).getId("chatting_picture_btn")){  	           
          //选择上传文件
            Intent i = new Intent(KFQChatActivity.this, KFSelectPicActivity.class);
            // Request code 2. onActivityResult treats every code other than 1 as a picture result.
            startActivityForResult(i, 2);
        }
    }

	protected void openProfile() {
		Intent i = new Intent(KFQChatActivity.this, KFQProfileActivity.class);
		i.putExtra("workgroupName", workgroupName);
		startActivity(i);
	}

	/**
	 * Refuses to send in three cases, each with a toast: not connected to XMPP (this also starts a
	 * visitor login), no room JID yet, or empty input.
	 */
	protected void sendMessage() {
        if (!XmppBuddies.isConnected()){ 
        	Toast.makeText(KFQChatActivity.this, "离线状态,发送失败", Toast.LENGTH_SHORT).show();
        	KFInterfaces.visitorLogin(KFQChatActivity.this);
        	return;
        }
        
        if (peerJid == null){
        	Toast.makeText(KFQChatActivity.this, "请稍后,正在联系客服", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        String text = messageInput.getText().toString();
        if (!("").equals(text)) {
        	
        	// The text is converted by KFExpressionUtil.faceToCN before it goes out as a groupchat
        	// message to the room in peerJid. The database and the local list keep the unconverted
        	// text.
        	KFTools.send(KFExpressionUtil.faceToCN(text), peerJid, "groupchat", KFQChatActivity.this);
            
            String newmessage = messageInput.getText().toString(); 
            
            //数据库中写入聊天数据
            dbHelper.addMessage(workgroupName, "me", newmessage, 1);
            
            // Appends a local entity instead of reloading from the database, so the sent message
            // appears at once at the end of the list.
            KFQChatEntity entity = new KFQChatEntity();
            entity.setDate(KFUtils.getDate());
            entity.setSend(1);
            entity.setText(newmessage);
            messages.add(entity);
            adapter.notifyDataSetChanged();
            messageInput.setText("");
            listView.setSelection(listView.getCount() - 1);  
        } 
        else {
        	Toast.makeText(KFQChatActivity.this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
        }
	}
    
    /**
     * Used only in voice mode. It reads the window positions of the record button and the cancel
     * layout on every event, because the tests below compare raw event coordinates with them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// 当处于语音输入模式时才会监听下面的事件
		if (voiceMode) {
			// 获取语音按钮的位置
			int[] location1 = new int[2];
			recordButton.getLocationInWindow(location1); 
			int btn_rc_Y = location1[1];
			int btn_rc_X = location1[0];
			
			int[] location2 = new int[2];
			cancelLayout.getLocationInWindow(location2); // 获取取消按钮的位置
			int cancel_Y = location2[1];
			int cancel_X = location2[0];
			
			// Starts only from state 1, so a second ACTION_DOWN during a recording is ignored. Any
			// point below and to the right of the button's top-left corner counts as a press on
			// it.
			if (event.getAction() == MotionEvent.ACTION_DOWN &&  recordState == 1) {//在录音播放按钮内按下，并且不是已经在录音状态下初始化执行
				
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {
					recordButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_btn_pressed"));
					recordHintWindow.setVisibility(View.VISIBLE); // 录音等待界面显示
					
					recordLoadingHint.setVisibility(View.VISIBLE); // 显示正在加载录音的条
					recordingHint.setVisibility(View.GONE); // 显示正在录音信息的界面
					recordTooShortHint.setVisibility(View.GONE);

					// Shows the loading hint for 300 ms, then replaces it with the recording hint.
					handler.postDelayed(new Runnable() {
						public void run() {
							recordLoadingHint.setVisibility(View.GONE);
							recordingHint.setVisibility(View.VISIBLE);
						}
					}, 300); // 延时调用			
					
					cancelBg.setVisibility(View.VISIBLE); // 语音取消缩进按钮设为可见，
					cancelLayout.setVisibility(View.GONE); // 等从0-1秒过后再显示“取消”的内容框   并依据上滑位置决定是否显示红色背景
					
					
					// recordState becomes 2 only after recording begins, and the ACTION_UP branch
					// acts only in that state.
					recordStartTime = System.currentTimeMillis();
					// Name pattern: username_to_workgroup_timestamp. The recorder and every delete
					// or upload path add ".amr" to it.
					voiceFileName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getVoiceTimestamp();
					beginVoiceRecording(voiceFileName);
					recordState = 2;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {
                // A release inside the cancel rectangle discards the recording and deletes its
                // file. Any other release measures the duration and decides whether to upload.
                recordButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_btn_nor"));
				
				//是否放弃录音
                if(event.getY() >= cancel_Y && event.getY() <= (cancelLayout.getHeight()+cancel_Y) && event.getX() >= cancel_X && event.getX() <= (cancel_X+cancelLayout.getWidth()))
                {
                    // Cancel path: the hint closes, the cancel controls are reset, and the state
                    // returns to 1 before the file is deleted.
                    recordHintWindow.setVisibility(View.GONE);
                    cancelBg.setVisibility(View.VISIBLE);
                    cancelLayout.setVisibility(View.GONE);
                    stopVoiceRecording();
                    recordState = 1;

                    File voiceFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
                    if (voiceFile.exists())
                        voiceFile.delete();
                }
                else 
				{
                	recordingHint.setVisibility(View.GONE); // 显示正在录音信息的界面
                	
                	stopVoiceRecording();
                		
                	//计算时间长度
                	recordEndTime = System.currentTimeMillis();
                	recordState = 1;

                	// The cast applies to the millisecond difference before the division. For
                	// example, 1999 ms gives 1 second and 950 ms gives 0, which counts as too
                	// short.
                	recordSeconds = (int)(recordEndTime - recordStartTime)/1000;
					KFLog.dd("time:" + recordSeconds);
	                
					//录音时间太短
	                if(recordSeconds < 1)
	                {                	
	                	// Marks the last attempt as too short; nothing in the shown code resets
	                	// this flag.
	                	recordTooShort = true;
	                	recordLoadingHint.setVisibility(View.GONE);
	                	recordingHint.setVisibility(View.GONE);
	                	recordTooShortHint.setVisibility(View.VISIBLE);
	                	
	                	// Leaves the too-short hint visible for 500 ms before closing the popup.
	                	handler.postDelayed(new Runnable() {
	            			public void run() {
	            				recordHintWindow.setVisibility(View.GONE); // 设置弹出界面不可见
	                        	recordTooShortHint.setVisibility(View.GONE); 
	            			}
	            		}, 500);
	                	
	                	// 删除记录文件
	                    File voiceFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
	                    if (voiceFile.exists())
	                        voiceFile.delete();
	                    
	                    // Returning here skips the upload and also skips super.onTouchEvent for
	                    // this event.
	                    return false;
	                }
					
					//录音时间太长
	                if(recordSeconds > 30)
	                {
	                	// Only durations above 30 seconds are rejected. For example, 31000 ms
	                	// gives 31 and the file is deleted, while exactly 30 seconds still
	                	// uploads.
	                	recordLoadingHint.setVisibility(View.GONE);
	                	recordingHint.setVisibility(View.GONE); // 显示正在录音信息的界面
	                	recordTooLongHint.setVisibility(View.VISIBLE);
	                	
	                	handler.postDelayed(new Runnable() {
	            			public void run() {
	            				recordHintWindow.setVisibility(View.GONE); // 设置弹出界面不可见
	                        	recordTooLongHint.setVisibility(View.GONE); 
	            			}
	            		}, 500);
	                	
	                	// 删除记录文件
	                    File voiceFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
	                    if (voiceFile.exists())
	                        voiceFile.delete();
	                    
	                    return false;
	                }
	                
	                // A valid recording closes the popup before the upload begins.
	                recordHintWindow.setVisibility(View.GONE);
						
					// 上传录音
		        	KFNetworkUtils networkUtils = new KFNetworkUtils();
		
		        	// The upload is given the duration in seconds as a string, the bare file name,
		        	// and the category "chat". It runs on the full local path, built the same way
		        	// as the path used for deletion.
		        	networkUtils.new UploadFileTask(KFQChatActivity.this, 
		        			settingsManager.getUsername(),
		        			workgroupName,
		        			String.valueOf(recordSeconds),
		        			voiceFileName + ".amr",
		        			"chat").execute(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
                } 
			}
			
            // Runs for every event in voice mode: down, move and up. A finger above the record
            // button's top shows the cancel layout. Inside that layout's rectangle the background
            // switches to the focused one and the cancel animations play. At or below the button,
            // the cancel layout is hidden again.
            if (event.getY() < btn_rc_Y) { // 手指移动到范围以外，提示松开取消录音
                Animation mLitteAnimation = AnimationUtils.loadAnimation(KFQChatActivity.this, KFResUtil.getResofR(this).getAnim("zaltetro_cancel_rc"));
                Animation mBigAnimation = AnimationUtils.loadAnimation(KFQChatActivity.this, KFResUtil.getResofR(this).getAnim("zaltetro_cancel_rc2"));
                
                cancelBg.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.VISIBLE);
                cancelLayout.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_cancel_bg"));
                
                // Uses the same rectangle test as the release branch, so the highlight shown here
                // matches where a release would cancel.
                if(event.getY() >= cancel_Y && event.getY() <= (cancelLayout.getHeight()+cancel_Y) && event.getX() >= cancel_X && event.getX() <= (cancel_X+cancelLayout.getWidth()))
                {
                    cancelLayout.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_cancel_bg_focused"));
                    
                    cancelIcon.startAnimation(mLitteAnimation);
                    cancelIcon.startAnimation(mBigAnimation);
                }
            }
            else {
                cancelBg.setVisibility(View.VISIBLE);
                cancelLayout.setVisibility(View.GONE);
                // Resource id 0 clears the background set while the finger was above the button.
                cancelLayout.setBackgroundResource(0);
            }
            
		}
		// Every path except the too-short and too-long returns passes the event to the default
		// Activity handling.
		return super.onTouchEvent(event);
	}
    
    /**
     * Starts recording under voiceFileName (its only caller passes that same value). It begins
     * amplitude polling 300 ms later, matching the delay of the loading-hint swap.
     */
    private void beginVoiceRecording(String fileName){
        KFLog.dd(fileName);
        startRecording(voiceFileName);        
        // 300ms后开始监控振幅
        handler.postDelayed(voiceLevelTask, 300);
    }
    
    /** 停止语音录制 */
    final void stopVoiceRecording() {
    	// Removes both pending tasks before stopping the recorder, so no amplitude poll runs
    	// against a recorder that has just been reset. The icon then returns to the lowest level.
    	handler.removeCallbacks(voiceTimerTask);// 停止录音的定时任务
        handler.removeCallbacks(voiceLevelTask);
        
        recorder.stop();
        recorder.reset();

        amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp1"));
    }
    
    /**
     * Truncates the level to an int and maps 0 through 6 to amp1 through amp7. For example, 3.8
     * becomes 3 and shows amp4. Negative values and values of 7 or more fall to the default and
     * show amp7.
     */
    private void updateAmplitudeIcon(double db){
        switch ((int) db) {
        case 0:           
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp1"));
            break;
        case 1:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp2"));
            break;
        case 2:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp3"));
            break;
        case 3:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp4"));
            break;
        case 4:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp5"));
            break;
        case 5:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp6"));
            break;
        case 6:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp7"));
            break;
        default:
        	amplitudeView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp7"));
            break;
	    }
    }
    
	/**
	 * Showing forces the soft keyboard open. Hiding uses the window token of getCurrentFocus(), so
	 * some view must hold focus when it is called with false.
	 */
	private void toggleKeyboard(boolean on) {
        InputMethodManager helper = (InputMethodManager)getSystemService(
        		Context.INPUT_METHOD_SERVICE);
        if (on) {
        	helper.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } else {
        	helper.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),            	
        			0); 
        }
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {  
    	// Request code 1 copies the "result" extra into the input field when the result is OK. The
    	// RESULT_OK case falls through to the default break.
    	if(requestCode == 1){ //语音
    		switch (resultCode) { 
            case RESULT_OK: 
                Bundle b=data.getExtras();
                String str=b.getString("result");//str即为回传的值 
                messageInput.setText(str);
            default: 
                break; 
            } 
    	}
    	else{
            // Any other request code is treated as a picture pick. A cancelled or failed pick
            // returns before the extras are read.
            if (resultCode != RESULT_OK) {
                return;
            }
          
            // The chosen image path is kept in photoPath and uploaded with category "chat" under
            // this workgroup.
            photoPath = data.getExtras().getString("photo_path");
            
            // 上传图片 
        	KFNetworkUtils networkUtils = new KFNetworkUtils();
		
        	networkUtils.new UploadImageTask(KFQChatActivity.this, 
        			settingsManager.getUsername(),
        			workgroupName,
        			"chat").execute(photoPath);
    	}
    }
    
    /**
     * The null check makes the method register at most once per receiver instance. Eject stops and
     * resets the recorder, and mount clears sampleInterrupted. Unmount is in the filter but
     * matches no branch.
     */
    private void registerMediaReceiver() {
		if (mediaReceiver == null) {
			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
						recorder.stop();
						recorder.reset();
					} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
						sampleInterrupted = false;
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI, so the filter must name that data scheme or none
			// of these actions would match.
			iFilter.addDataScheme("file");

			registerReceiver(mediaReceiver, iFilter);
		}
	}
    
    /**
     * Completion callback for the notification sound player; nothing needs to happen when the
     * sound ends.
     */
    public void onCompletion(MediaPlayer mp){
		
	}
	
	@Override
	public void onStateChanged(int state){
	}
	
	@Override
	public void onError(int error) {
	}	
	
	private void initViews() {
		/*  提示音初始化  */
		mediaPlayer = MediaPlayer.create(this,KFResUtil.getResofR(this).getRaw("zaltetro_newmsg"));		
		// The player is created once here and reused by notifyNewMessage for every alert until
		// onDestroy releases it.
		mediaPlayer.setOnCompletionListener(this);
		
		sendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_send"));
		sendButton.setOnClickListener(this);
		
		backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_back"));
		backButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_win_title"));
		
		messageInput = (EditText) findViewById(KFResUtil.getResofR(this).getId("et_sendmessage"));
		
		listView = (KFPullToRefreshListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_listview"));
		
		// A long press shows a copy/delete dialog and returns true, so the long press does not
		// also count as an item click.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,  
                    View itemView, int position, long id) {
				
				String[] items = {"复制","删除"};
				
				new AlertDialog.Builder(KFQChatActivity.this)
				.setItems(items, null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
		               }
		           })
		           .setNegativeButton("取消", null)
		           .show();
				
				return true;
			}
			
        });
		
		listView.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// 滚动停止时
					break;
				default:
					break;
				}
				
			}
		});
		
		// Pull-down reloads from offset 0 with room for one more page. For example, with 5
		// messages shown it asks for 10. If no more than 5 come back, nothing changes.
		listView.setOnRefreshListener(new KFRefreshListener() {
			@Override
			public void onPullDownToRefresh() {//下拉加载
				final List messages1 = dbHelper.getMessages(workgroupName, 0, messages.size()+pageSize);
				if(messages1.size()<=messages.size())
				{
					listView.onRefreshComplete();
					return;
				}
				
				// Counts the rows before the swap, so the selection afterwards lands on the row
				// the user was looking at. With 5 old rows and 10 new ones, the selection moves to
				// index 5.
				int block_count=listView.getCount()-listView.getFooterViewsCount();
				adapter = new ChatAdapter(KFQChatActivity.this, messages1);
				listView.setAdapter(adapter);
				listView.onRefreshComplete();				
				listView.setSelection(adapter.getCount() - block_count);	
				
				messages=messages1;
				// Keeps the offset one page behind the total loaded: 10 loaded gives an offset of
				// 5.
				pageOffset=messages1.size()-pageSize;
			}

			@Override
			public void onReachBottom() {//上拉加载
				// Advances by one page first and loads just that page. An empty result ends the
				// refresh, but pageOffset stays advanced.
				pageOffset=pageOffset+pageSize;
				final List messages1 = dbHelper.getMessages(workgroupName, pageOffset, pageSize);
				if(messages1.size()==0)
				{
					listView.onRefreshComplete();
					return;
				}
				
				// Places the newly loaded page ahead of the current messages, then restores the
				// scroll position by the same row-count method as the pull-down path.
				messages1.addAll(messages);
				int block_count=listView.getCount()-listView.getFooterViewsCount();
				
				adapter = new ChatAdapter(KFQChatActivity.this, messages1);
				listView.setAdapter(adapter);
				listView.onRefreshComplete();
				
				listView.setSelection(adapter.getCount() - block_count);				
				messages=messages1;
			}
		});
		
		//选择
		rightButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_right_btn"));
		rightButton.setOnClickListener(this);
				
		popUpButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("ivPopUp"));//弹出 文字/语音 切换菜单
		popUpButton.setOnClickListener(this);
		
		amplitudeView = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_amp1"));
		recordHintWindow = findViewById(KFResUtil.getResofR(this).getId("zaltetro_qvoice_rcd_hint_window"));
		
		cancelBg = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_bg"));
        cancelIcon = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_icon"));
        cancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_bg_focused"));
	    recordingHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_rcding"));
        recordLoadingHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_loading"));
        recordTooShortHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_tooshort"));
        recordTooLongHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_toolong"));
        
        recordButton = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_record_btn"));//按住录音
        bottomLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_bottom"));//录音区域
        
        //类型选择按钮
        normalTypeButton = (ImageView) findViewById( KFResUtil.getResofR(this).getId("type_select_normal_btn"));
        normalTypeButton.setOnClickListener(this);
        
        focusedTypeButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("type_select_focused_btn"));
        focusedTypeButton.setOnClickListener(this);
        
        //表情、图片按钮
        emojiButton = (ImageView) findViewById( KFResUtil.getResofR(this).getId("chatting_biaoqing_btn"));
        emojiButton.setOnClickListener(this);
        pictureButton = (ImageView) findViewById( KFResUtil.getResofR(this).getId("chatting_picture_btn"));
        pictureButton.setOnClickListener(this);
        
		// Toggles between voice and text mode. Voice mode hides the text area, the keyboard and
		// both panels. Text mode refocuses the input field and opens the emoji pager. The icon
		// always shows the mode a tap would switch to.
		popUpButton.setOnClickListener(new ImageView.OnClickListener() {//录音,文字切换
            					
				@Override
				public void onClick(View v) {
					if (!voiceMode){//true 录音模式隐藏文字输入区域,显示录音区域
						//按住说话键显示
						recordButton.setVisibility(View.VISIBLE);//按住说话,显示录音区域
						bottomLayout.setVisibility(View.GONE);//隐藏文字输入区域
						
						// 隐藏键盘
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0); 
						
						extendFunsLayout.setVisibility(View.GONE);
						
						viewPager.setVisibility(View.GONE);
			            pageSelectLayout.setVisibility(View.GONE);
						
						voiceMode = true;
						
						//按住说话,替代文字键盘显示
						popUpButton.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_chatting_setmode_keyboard_btn"));
						
					}else{					
						//按住说话,替代文字键盘隐藏
						messageInput.setFocusableInTouchMode(true);		
						messageInput.requestFocus();
						
				        recordButton.setVisibility(View.GONE);		        
						bottomLayout.setVisibility(View.VISIBLE);
						
						extendFunsLayout.setVisibility(View.GONE);
						
						viewPager.setVisibility(View.VISIBLE);
			            pageSelectLayout.setVisibility(View.VISIBLE);
										
						voiceMode = false;
						popUpButton.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_chatting_setmode_msg_btn"));						
					}
					
				}
			});
			
			// Returning false means this listener does not consume the touch, so the button's own
			// handling still runs.
			recordButton.setOnTouchListener(new TextView.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});	
			
			// These fields are assigned after the mode-toggle listener that uses them. That works
			// because the listener runs only on a later click, after initViews has finished.
			extendFunsLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("extendFuns_select"));  
			pageSelectLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("page_select"));
			page0Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page0_select"));
            page1Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page1_select"));
            page2Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page2_select"));
            
            //首先隐藏
            page0Indicator.setVisibility(View.GONE);
            page1Indicator.setVisibility(View.GONE);
            page2Indicator.setVisibility(View.GONE);
      
            //引导图片资源
            faceImages1 = new int[]{
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f000"), KFResUtil.getResofR(this).getDrawable("zaltetro_f001"), KFResUtil.getResofR(this).getDrawable("zaltetro_f002"), KFResUtil.getResofR(this).getDrawable("zaltetro_f003"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f004"), KFResUtil.getResofR(this).getDrawable("zaltetro_f005"), KFResUtil.getResofR(this).getDrawable("zaltetro_f006"), KFResUtil.getResofR(this).getDrawable("zaltetro_f007"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f008"), KFResUtil.getResofR(this).getDrawable("zaltetro_f009"), KFResUtil.getResofR(this).getDrawable("zaltetro_f010"), KFResUtil.getResofR(this).getDrawable("zaltetro_f011"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f012"), KFResUtil.getResofR(this).getDrawable("zaltetro_f013"), KFResUtil.getResofR(this).getDrawable("zaltetro_f014"), KFResUtil.getResofR(this).getDrawable("zaltetro_f015"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f016"), KFResUtil.getResofR(this).getDrawable("zaltetro_f017"), KFResUtil.getResofR(this).getDrawable("zaltetro_f018"), KFResUtil.getResofR(this).getDrawable("zaltetro_f019"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f020"), KFResUtil.getResofR(this).getDrawable("zaltetro_f021"), KFResUtil.getResofR(this).getDrawable("zaltetro_f022"), KFResUtil.getResofR(this).getDrawable("zaltetro_f023") 
            		};
            
            // The second and third arrays continue the numbered drawables, 24 per page, giving 72
            // ids across the three pages.
            faceImages2 = new int[]{
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f024"), KFResUtil.getResofR(this).getDrawable("zaltetro_f025"), KFResUtil.getResofR(this).getDrawable("zaltetro_f026"), KFResUtil.getResofR(this).getDrawable("zaltetro_f027"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f028"), KFResUtil.getResofR(this).getDrawable("zaltetro_f029"), KFResUtil.getResofR(this).getDrawable("zaltetro_f030"), KFResUtil.getResofR(this).getDrawable("zaltetro_f031"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f032"), KFResUtil.getResofR(this).getDrawable("zaltetro_f033"), KFResUtil.getResofR(this).getDrawable("zaltetro_f034"), KFResUtil.getResofR(this).getDrawable("zaltetro_f035"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f036"), KFResUtil.getResofR(this).getDrawable("zaltetro_f037"), KFResUtil.getResofR(this).getDrawable("zaltetro_f038"), KFResUtil.getResofR(this).getDrawable("zaltetro_f039"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f040"), KFResUtil.getResofR(this).getDrawable("zaltetro_f041"), KFResUtil.getResofR(this).getDrawable("zaltetro_f042"), KFResUtil.getResofR(this).getDrawable("zaltetro_f043"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f044"), KFResUtil.getResofR(this).getDrawable("zaltetro_f045"), KFResUtil.getResofR(this).getDrawable("zaltetro_f046"), KFResUtil.getResofR(this).getDrawable("zaltetro_f047") 
	            		};
            
            faceImages3 = new int[]{
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f048"), KFResUtil.getResofR(this).getDrawable("zaltetro_f049"), KFResUtil.getResofR(this).getDrawable("zaltetro_f050"), KFResUtil.getResofR(this).getDrawable("zaltetro_f051"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f052"), KFResUtil.getResofR(this).getDrawable("zaltetro_f053"), KFResUtil.getResofR(this).getDrawable("zaltetro_f054"), KFResUtil.getResofR(this).getDrawable("zaltetro_f055"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f056"), KFResUtil.getResofR(this).getDrawable("zaltetro_f057"), KFResUtil.getResofR(this).getDrawable("zaltetro_f058"), KFResUtil.getResofR(this).getDrawable("zaltetro_f059"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f060"), KFResUtil.getResofR(this).getDrawable("zaltetro_f061"), KFResUtil.getResofR(this).getDrawable("zaltetro_f062"), KFResUtil.getResofR(this).getDrawable("zaltetro_f063"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f064"), KFResUtil.getResofR(this).getDrawable("zaltetro_f065"), KFResUtil.getResofR(this).getDrawable("zaltetro_f066"), KFResUtil.getResofR(this).getDrawable("zaltetro_f067"),  
            		KFResUtil.getResofR(this).getDrawable("zaltetro_f068"), KFResUtil.getResofR(this).getDrawable("zaltetro_f069"), KFResUtil.getResofR(this).getDrawable("zaltetro_f070"), KFResUtil.getResofR(this).getDrawable("zaltetro_f071") 
            };
            
            // Name tables from KFExpressions, used index for index with the image arrays.
            faceNames1 = KFExpressions.expressionImgNames;
            faceNames2 = KFExpressions.expressionImgNames1;
            faceNames3 = KFExpressions.expressionImgNames2;
	       
	        // Found last, but before initFacePages runs, which sets its adapter.
	        viewPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("viewpager"));
	}
	
	/**
	 * Builds the pager pages. grid1 gets a SimpleAdapter over the 24 ids in faceImages1 and the
	 * click handler that edits the input field; the other two grids are inflated from their
	 * layouts and added as pages.
	 */
	private void initFacePages(){		
		LayoutInflater from = LayoutInflater.from(this);
        pageViews = new ArrayList<View>();
        grid1 = (GridView) from.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid1"), null);
        
        //生成24个表情
        List<Map<String, Object>> listItems1 = new ArrayList<Map<String, Object>>();
        // Exactly 24 cells, matching the length of faceImages1; a shorter array would throw here.
        for (int i = 0; i < 24; i++) {
            Map<String, Object> listItem1 = new HashMap<String, Object>();
            listItem1.put("image", faceImages1[i]); //添加图像资源的ID
            listItems1.add(listItem1);
        }
        
        // Binds each map's "image" value to the view with id "image" in the single-expression
        // layout.
        SimpleAdapter simpleAdapter1 = new SimpleAdapter(this, listItems1,
        		KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"), new String[]{"image"},
        		new int[]{KFResUtil.getResofR(this).getId("image")});
        
        grid1.setAdapter(simpleAdapter1);
        // Positions 0 through 22 insert an emoji, and position 23, the last cell, acts as a delete
        // key.
        grid1.setOnItemClickListener(new OnItemClickListener() {  
        	  @Override  
        	  public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {  
        	  		  Drawable drawable = null;
        	          String str = "f000";
        	          
        	          //前23个为表情, 最后一个为回退按钮
        	          if(position<23)
        	          {
        	        	  // Looks up the drawable by name. For position 5 it takes faceNames1[5],
        	        	  // finds the first index holding that name, and loads faceImages1 at that
        	        	  // index.
        	        	  str = faceNames1[position];
        	        	  for (int i = 0; i < faceNames1.length; i++) {
        	        		  if (faceNames1[i].equals(str)) {
        	        			  drawable = getResources().getDrawable(
        	        					  faceImages1[i]);
        	        			  break;
        	        		  }  
        	        	  } 
        	          }
        	          else
        	          {
        	        	  // At position 23 the name stays "f000" and the drawable is looked up by
        	        	  // that name; the delete branch below never inserts it.
        	        	  drawable = getResources().getDrawable(KFResUtil.getResofR(KFQChatActivity.this).getDrawable(str));
        	          }
        	          
        	        // 如果是系统表情
        	    		SpannableString spannableString = null;
        	    		// A span is built only when the chosen name begins with "f". It is drawn
        	    		// at 40 by 40 pixels and covers the whole name, so the text holds the name
        	    		// while showing the image.
        	    		if (str.substring(0, 1).equals("f")) {
        	    			drawable.setBounds(0, 0, 40, 40);
        	    			ImageSpan span = new ImageSpan(drawable,
        	    					ImageSpan.ALIGN_BOTTOM);
        	    			spannableString = new SpannableString(
        	    					str.subSequence(0, str.length()));
        	    			spannableString.setSpan(span, 0, str.length(),
        	    					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	    		} 
        	    		
        	    		// Sends a synthetic delete key to the input field, which removes the
        	    		// character before the cursor as a real backspace would.
        	    		if(position==23)
        	    		{
        	    			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        	                messageInput.onKeyDown(KeyEvent.KEYCODE_DEL, event); 
        	    		}
        	    		else
        	    		{
        	    			messageInput.append(spannableString);
        	    		}
        	  } 
        	});
        
        grid2 = (GridView) from.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid2"), null);
        grid3 = (GridView) from.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid3"), null);
                
        pageViews.add(grid1);
        pageViews.add(grid2);
        pageViews.add(grid3);
        
        // Serves the same three cached views: instantiateItem adds the view for a position, and
        // destroyItem removes it. isViewFromObject works because the object returned is the view
        // itself.
        PagerAdapter vpAdapter = new PagerAdapter() {
        	@Override
        	public int getCount() {
        		return pageViews.size();
        	}

        	@Override
        	public boolean isViewFromObject(View view, Object object) {
        		return view == object;
        	}

        	@Override
        	public void destroyItem(ViewGroup container, int position, Object object) {
        		container.removeView(pageViews.get(position));
        	}

        	@Override
        	public Object instantiateItem(ViewGroup container, int position) {
        		container.addView(pageViews.get(position));
        		return pageViews.get(position);
        	}
        };
        viewPager.setAdapter(vpAdapter);
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	//1.2.3三个表情界面的事件
	public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        	
        }   

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Shows only the indicator for the selected page; an index outside 0 to 2 leaves the
         * indicators unchanged.
         */
        @Override
        public void onPageSelected(int index) {
        	if(index == 0){
            	page0Indicator.setVisibility(View.VISIBLE);
                page1Indicator.setVisibility(View.GONE);
                page2Indicator.setVisibility(View.GONE);
            }
        	else if(index == 1){
            	page0Indicator.setVisibility(View.GONE);
                page1Indicator.setVisibility(View.VISIBLE);
                page2Indicator.setVisibility(View.GONE);
            }
        	else if(index == 2){
            	page0Indicator.setVisibility(View.GONE);
                page1Indicator.setVisibility(View.GONE);
                page2Indicator.setVisibility(View.VISIBLE);
            }          	
        }
	}

	// 接收录音服务的广播
	private class RecorderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On every recorder-service broadcast, resyncs with the service and resets the
			// recorder if the sync fails.
			if (!recorder.syncStateWithService()) {
				recorder.reset();
			}
		}
	}
	
	/**
	 * Vibrates and plays a sound, each controlled by its own setting, and both default to on.
	 */
	final void notifyNewMessage(){
		
		//震动
		if(settingsManager.getBoolean("new_message_vibrate", true)){
			vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrator pattern: wait 100 ms, vibrate 400 ms. A repeat index of -1 plays it once.
			long[] pattern = { 100, 400 };  
			vibrator.vibrate(pattern, -1);
		}
		
		//声音
		if(settingsManager.getBoolean("new_message_voice", true)){
			/*
			 * 静默时间内不播放提示音
			 */
			Calendar calendar = Calendar.getInstance();
			// Hour and minute are read from the device's local clock.
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			
			// Quiet time defaults to 23:30 through 07:30, taken from settings.
			int startHour = settingsManager.getInt("quiet_time_start_hour", 23);
			int startminute = settingsManager.getInt("quiet_time_start_minute", 30);
			int stopHour = settingsManager.getInt("quiet_time_stop_hour", 7);
			int stopMinute = settingsManager.getInt("quiet_time_stop_minute", 30);
			
			// Traced with the defaults: 12:00 plays through the first branch, 23:10 plays through
			// the second, and 07:45 plays through the third. 02:00 and 23:45 match no branch and
			// stay silent.
			if(hour < startHour && hour > stopHour){
				mediaPlayer.start();
			}
			else if (hour == startHour && minute < startminute){
				mediaPlayer.start();
			}
			else if (hour == stopHour && minute > stopMinute){
				mediaPlayer.start();
			}
			else if (hour > startHour && hour > stopHour){
				mediaPlayer.start();
			}
			
			
		}
		
	}
	
	/**
	 * Handles three message types from the message-received action, plus the room-joined action
	 * that supplies peerJid.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {		
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 
			if (intent.getAction().equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED")) {
				
				if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("text")) {
					// 显示所有聊天消息
					String listString = settingsManager.getString("uuidlist");
				    // "uuidlist" holds comma-separated message ids saved in settings; an empty
				    // string means there is nothing to show. For example, "a,b" loads the rows
				    // with uuids a and b.
				    if(!("").equals(listString))
				    {
				    	// The rows loaded for the listed ids are reversed before they are appended
				    	// to the end of the visible list.
				    	String uuidlist[] = listString.split(",");
				    	List msgs = dbHelper.getMessagesByUUIDList(uuidlist);
				    	// Sound and vibration fire only when at least one stored row matched the
				    	// listed ids.
				    	Collections.reverse(msgs);
				    	
				    	messages.addAll(msgs);
				    	
				    	if(msgs.size() > 0){
				    		adapter.notifyDataSetChanged();
				    		listView.setSelection(listView.getCount() - 1);

				    		//播放声音
				    		notifyNewMessage();
						}
						
				    	// The list is cleared even when no row matched, so the next broadcast
				    	// processes only ids added after this one.
				    	settingsManager.setString("uuidlist", "");
					}		    
					
				} else if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("common")) {
					
					//处理发送信息的回执
					String uuid = intent.getStringExtra("uuid");
					String task = intent.getStringExtra("task");
					if (uuid != null && task != null) {
						
						// Upload receipts for files or voice, with a non-empty uuid, append that
						// uuid's stored rows. Receipts for other tasks are ignored.
						if ((task.equals("upload_file") || task.equals("upload_voice"))
								&& !("").equals(uuid)
								) {
							 List msgs = dbHelper.getMessagesByUuid(uuid);
						        if(msgs.size()>0)
						        {
						        	
						        	messages.addAll(msgs);
						        	adapter.notifyDataSetChanged();
						        	listView.setSelection(listView.getCount() - 1);
						        }
						}
						
					}				

				} else if (intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("system")) {
					
					// System messages that carry an errorCode show it in a long toast; those
					// without one are ignored.
					if (intent.getStringExtra("errorCode") != null) {						
						String errorCode = intent.getStringExtra("errorCode");
						
						Toast.makeText(KFQChatActivity.this, "error:"+errorCode, Toast.LENGTH_LONG).show();
						
					}				
				}							
								
							
			} else if (intent.getAction().equals("com.zaltetro.lib.action.XMPP.MUC_JOINED")) {//进入
				
				// The room named in this broadcast becomes the target for sendMessage, which
				// refuses to send until this value is set.
				peerJid = intent.getStringExtra(KFIntent.ARG_ROOM);
			    
		    } 
				    
										    
		}
	 };

}
