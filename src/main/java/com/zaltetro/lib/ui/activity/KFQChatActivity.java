/*
 * Runs a workgroup chat screen over XMPP: on resume it joins the workgroup queue and loads stored
 * messages into a list shown by ChatMessageAdapter, and it appends sent text and
 * broadcast-delivered messages to that list. Text is sent to the room address learned from
 * group-chat broadcasts, so sending is refused until one arrives. In voice mode, press-and-hold
 * touches drive KFRecorder while amplitudeUpdater polls the level every 300 ms; captures of 1 to
 * 30 whole seconds are uploaded, others deleted. Three emoji grids in a ViewPager append image
 * spans to the input box.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.db.MessageDatabase;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.ChatMessageAdapter;
import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFExpressions;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppBuddies;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class KFQChatActivity extends Activity implements OnCompletionListener,OnClickListener,KFRecorder.OnStateChangedListener
{
	/**
	 * Main-thread handler that runs amplitude polling and the delayed hint-window runnables;
	 * onPause, onDestroy and stopVoiceRecording remove amplitudeUpdater from it.
	 */
	Handler handler = new Handler();

	private Button sendButton;
	private Button backButton;
	private ImageButton rightButton;
	private TextView titleView;
	
	EditText inputEditText;
	ListView messageList;
	ChatMessageAdapter chatAdapter;
	/**
	 * Shared with chatAdapter and ClearHistoryDialogListener; onResume replaces it from the
	 * database each time and builds a new adapter over it.
	 */
	List messages;
	
	public TextView recordButton;
	public RelativeLayout bottomLayout;
	
	/**
	 * Popup shown during a capture; onTouchEvent switches its loading, recording, too-short and
	 * too-long panels.
	 */
	View recordHintWindow;
	LinearLayout loadingHint;
	LinearLayout recordingHint;
	LinearLayout tooShortHint;
	LinearLayout tooLongHint;
	private LinearLayout cancelLayout;
	private ImageView cancelBg;
	private ImageView cancelIcon;
	ImageView modeToggle;
	private ImageView amplitudeIcon;
	/**
	 * True while the hold-to-talk button replaces the text row; onTouchEvent does nothing for
	 * recording unless it is set.
	 */
	boolean voiceMode = false;
	/**
	 * Touch recording state of this screen: 1 means ready for a new press, 2 means a capture
	 * started on ACTION_DOWN is waiting for ACTION_UP.
	 */
	private int recordState = 1;
	/**
	 * Base name used for capture, deletion and upload; the file on disk is this name plus ".amr"
	 * under KFFileUtils' voice write path.
	 */
	private String recordFileName;
	
	private long recordStartTime;
	private long recordEndTime;
	private int recordDuration;
	/**
	 * Set while the too-short hint shows, so the 300 ms runnable from ACTION_DOWN does not swap in
	 * the recording hint; cleared by the 500 ms runnable.
	 */
	boolean tooShortFlag = false;
	
	/**
	 * One of the pair is visible at a time: normal opens the extra-functions panel, focused closes
	 * it and the emoji pager.
	 */
	public ImageView normalTypeButton;
	public ImageView focusedTypeButton;
	
	private ImageView emojiButton;
	private ImageView pictureButton;
	
	public ViewPager emojiPager;
	/**
	 * Holds the three grid views served by the pager adapter built in initFaceGrids.
	 */
	ArrayList pageViews;
	/**
	 * Three pairs, one per emoji page: faceImagesN holds drawable ids and expressionNamesN the
	 * names, and click handlers read both at the clicked position.
	 */
	int[] faceImages0;
	String[] expressionNames0;
	int[] faceImages1;
	String[] expressionNames1;
	int[] faceImages2;
	String[] expressionNames2;
	
	public LinearLayout extendFunsLayout;
	
	ImageView page0Indicator;
	ImageView page1Indicator;
	ImageView page2Indicator;
	
	private GridView faceGrid1;
	GridView faceGrid2;
	GridView faceGrid3;
	
	
	
	public LinearLayout pageSelectLayout;
	
	private String windowTitle;
	/**
	 * Key for stored history and the queue join, read from the launching intent's "workgroupName"
	 * extra on each onResume.
	 */
	String workgroupName;
	/**
	 * Bare room address from the latest group-chat broadcast; sendMessage refuses to send while it
	 * is null.
	 */
	String mucJid;
	
	private String photoPath;
	
	KFSettingsManager settingsManager;
	
	MediaPlayer mediaPlayer;
	Vibrator vibrator;
	
	private String mimeType = "audio/amr";

    /**
     * Set in onPause so onResume can tell a resume from a first start.
     */
    private boolean resumePending = false;

    KFRecorder recorder;

    private RecorderReceiver recorderReceiver;

    /**
     * Set when recording cannot start or the recorder service reports an interruption; kept across
     * recreation through the saved bundle.
     */
    boolean sampleInterrupted = false;
    /**
     * True only after an intent of type audio/amr; it forces the recorder to stop in onPause and a
     * reset in onNewIntent.
     */
    private boolean amrIntent = false;

    private String errorMessage = null;

    /**
     * -1 means no cap; otherwise the byte limit from the intent's MediaStore EXTRA_MAX_BYTES,
     * passed to the recorder and the time calculator.
     */
    private long maxFileSize = -1;
    private KFRemainingTimeCalculator timeCalculator;
    private BroadcastReceiver mediaEjectReceiver = null;


	
	private Runnable amplitudeSampler = new Runnable()
	{
		public void run()
		{
		}
	};

	/**
	 * Reads the recorder level, shows the matching image and reposts itself every 300 ms, so the
	 * loop stops only when a caller removes it from handler.
	 */
	Runnable amplitudeUpdater = new Runnable()
    {
		public void run()
		{
			double amplitude = recorder.getAmplitude();
			updateAmplitudeIcon(amplitude);
			handler.postDelayed(amplitudeUpdater, 300);
		}
	};
	
	/*
	 * 消息广播接收
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The resource part of the sender address becomes the name shown for room messages and
			// its bare part the room address, e.g. "room@host/agent" gives "agent" and
			// "room@host".
			String from = intent.getStringExtra("from");
			String fromGroup = StringUtils.parseResource(from);
			
			String jid = StringUtils.parseBareAddress(from);
			
			String body = intent.getStringExtra("body");
			String msgbody = intent.getStringExtra("msgbody");

			String type = intent.getStringExtra("type");
			String voicelength = intent.getStringExtra("voicelength");
			
			KFLog.dd("body:" + body + " from:" + from);
			
			// A broadcast must carry a "type" extra, since equals is called on it directly.
			if(type.equals("groupchat"))
			{
				// Every room message refreshes mucJid, which is what lets sendMessage go ahead.
				mucJid = jid;
				
				KFQChatEntity entity = new KFQChatEntity();
				entity.setDate(KFUtils.getDate());
				entity.setName(fromGroup);
				entity.setMucjid(jid);
				// setSend(0) here and setSend(1) for own messages tell the two directions apart.
				entity.setSend(0);
				entity.setText(body);
				entity.setTime(voicelength);
				// The broadcast's long id is narrowed to int; without the extra it is 0.
				entity.setId((int) intent.getLongExtra("id", 0));
				messages.add(entity);
				chatAdapter.notifyDataSetChanged();
				
				// Scrolls to the newest entry after the adapter refresh.
				messageList.setSelection(messageList.getCount() - 1);
				
				if(settingsManager.getBoolean("new_message_vibrate", true))
				{
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		            // Waits 100 ms, then vibrates for 400 ms.
		            long[] pattern = { 100, 400 };// OFF/ON/OFF/ON...
		            vibrator.vibrate(pattern, -1);// -1不重复，非-1从pattern的指定下标开始重复
				}
				
				if(settingsManager.getBoolean("new_message_voice", true))
				{
					Calendar cal = Calendar.getInstance();
					int mHour = cal.get(Calendar.HOUR_OF_DAY);
					int mMinute = cal.get(Calendar.MINUTE);
					
					// Quiet-time bounds default to a 23:30 start and a 7:30 stop.
					int mHourStart = settingsManager.getInt("quiet_time_start_hour", 23);
					int mMinuteStart = settingsManager.getInt("quiet_time_start_minute", 30);
								
					int mHourStop = settingsManager.getInt("quiet_time_stop_hour", 7);
					int mMinuteStop =settingsManager.getInt("quiet_time_stop_minute", 30);
							
					
					// With the defaults the sound plays in hours 8 to 22, at 23:00–23:29 and at
					// 7:31–7:59; 23:45 and 3:10 match no branch and stay silent.
					if( (mHour < mHourStart) && (mHour > mHourStop) )
					{
						mediaPlayer.start();
					}
					else if((mHour == mHourStart) && (mMinute < mMinuteStart))
					{
						mediaPlayer.start();
					}
					else if((mHour == mHourStop) && (mMinute > mMinuteStop))
					{
						mediaPlayer.start();
					}
					else if( (mHour > mHourStart) && (mHour > mHourStop) && (mHourStart < mHourStop) )
					{
						mediaPlayer.start();
					}

				}

				
			}
			else
			{
				// A non-room message is shown as own outgoing text only when from equals the
				// stored username; any other sender is passed to KFTools.notifyXMPPMsg instead of
				// the list.
				if(from.equals(settingsManager.getUsername()))
				{
					KFQChatEntity entity = new KFQChatEntity();
					entity.setDate(KFUtils.getDate());
					entity.setSend(1);
					entity.setText(body);
					entity.setTime(voicelength);
					messages.add(entity);
					chatAdapter.notifyDataSetChanged();
					
					messageList.setSelection(messageList.getCount() - 1);
				}
				else
				{
					KFTools.notifyXMPPMsg(KFQChatActivity.this, msgbody, from, type);
				}
			}
		}
	};
	
    @Override
	protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_qchat_activity"));
        
        settingsManager = KFSettingsManager.getSettingsManager(this);
        
        // The recorder and its listener exist before any saved state is restored into it.
        recorder = new KFRecorder(this);
        recorder.setOnStateChangedListener(this);
        recorderReceiver = new RecorderReceiver();
        timeCalculator = new KFRemainingTimeCalculator();

        // Registered once here and released in onDestroy, so it spans the whole activity life.
        registerMediaReceiver();

        // Only a recreated activity has a bundle, and "recorder_state" is present only when
        // onSaveInstanceState saw a non-empty sample.
        if (icicle != null)
        {
            Bundle recorderState = icicle.getBundle("recorder_state");
            if (recorderState != null)
            {
                recorder.restoreState(recorderState);
                sampleInterrupted = recorderState.getBoolean("sample_interrupted", false);
                maxFileSize = recorderState.getLong("max_file_size", -1);
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (amrIntent)
            recorder.reset();
        
        // initViews must run first: initFaceGrids reads faceImages0, expressionNames0 and
        // emojiPager set there.
        initViews();
        initFaceGrids();

    }

    /**
     * Asks for confirmation before leaving the session on the back key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens a confirmation whose positive button runs DepartQueueDialogListener; repeat
        // events from a held key open no further dialogs.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getRepeatCount() == 0)
            {
            	new AlertDialog.Builder(this)
    			.setMessage("确定要退出会话?")
    			.setPositiveButton("确定", new DepartQueueDialogListener(this))
    			.setNegativeButton("取消", null).create().show();
            }
            break;
        }

        // The key is always reported as not consumed.
        return false;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Handle a new intent
        boolean oldAmrOnly = amrIntent;
        // The AMR flag is compared before and after parsing, so the recorder resets when an AMR
        // request arrives or the flag changes.
        handleIntent(intent);

        if (amrIntent || oldAmrOnly != amrIntent) {
            /*
             * We either have a new intent, or we had an old AMR only but no
             * longer have one, so reset the recording since we may have new
             * mime restrictions
             */
            recorder.reset();
        }
    }

    /**
     * Resets mimeType and amrIntent, then reads the intent type: audio/amr sets the flag, any
     * other non-null type cancels and finishes the activity, and null keeps the defaults; the
     * max-bytes extra, -1 when absent, becomes maxFileSize.
     */
    private void handleIntent(Intent i)
    {
        // These are the defaults
        mimeType = "audio/amr";
        amrIntent = false;

        // now check the intent
        if (i != null)
        {
            String type = i.getType();

            if ("audio/amr".equals(type))
            {
                mimeType = type;
                amrIntent = true;
            }
            else if (type != null)
            {
                // We got some kind of unsupported intent. Give up and tell the
                // caller we couldn't comply.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            String e = "android.provider.MediaStore.extra.MAX_BYTES";

            // Remember the extra file size limit, if any
            maxFileSize = i.getLongExtra(android.provider.MediaStore.
                    Audio.Media.EXTRA_MAX_BYTES, -1);
        }

        // Whatever the branch, mimeType ends as audio/amr.
        mimeType = "audio/amr";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If we're just starting out, don't save the state
        if (recorder.sampleLength() == 0) { return; }

        // Allocate a bundle to save the state of the object
        Bundle recorderState = new Bundle();

        // The recorder's own state is saved only outside state 1, while the interruption flag and
        // size cap are saved either way.
        if (recorder.state() != 1)
            recorder.saveState(recorderState);

        recorderState.putBoolean("sample_interrupted", sampleInterrupted);
        recorderState.putLong("max_file_size", maxFileSize);

        // Save the recorder state
        outState.putBundle("recorder_state", recorderState);
    }

  
    /**
     * Broadcasts a pause command on the music service command action; nothing waits for an answer.
     */
    private void pauseMusicPlayback() {
        // Ask the music player to pause playback
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }
    
    /**
     * Checks that external storage is mounted and has room; either failure sets sampleInterrupted,
     * keeps the message and shows it as a toast without recording. Otherwise it pauses music, sets
     * the calculator's bit rate for AMR, starts the recorder with the ".amr" extension and applies
     * any byte cap.
     */
    private void startRecording(String filename)
    {
        timeCalculator.reset();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_insert_sd_card"));
            KFMainService.displayToast(errorMessage, null, false);
        }
        else if (!timeCalculator.diskSpaceAvailable())
        {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_storage_is_full"));
            KFMainService.displayToast(errorMessage, null, false);
        }
        else
        {
            pauseMusicPlayback();

            int outputfileformat = 0;
            // wideband stays false, so the format chosen below is AMR_NB.
            boolean wideband = false;

            if ("audio/amr".equals(mimeType))
            {
                timeCalculator.setBitRate(16384);
               
                outputfileformat = wideband ?
                        MediaRecorder.OutputFormat.AMR_WB :
                            MediaRecorder.OutputFormat.AMR_NB;
            }
            else
            {
                // Every assignment of mimeType in this class is audio/amr, so this branch is not
                // reached from here.
                throw new IllegalArgumentException("Invalid output file type requested");
            }

            recorder.startRecording(outputfileformat, filename, ".amr", wideband, maxFileSize);
            
            // The cap is set after startRecording because the calculator is given the sample file
            // the recorder just opened.
            if(maxFileSize != -1)
            {
                timeCalculator.setFileSizeLimit(recorder.sampleFile(), maxFileSize);
            }
        }
    }
    
    

	@Override
	public void onClick(View v)
	{
		// Ids are resolved by name through KFResUtil and compared one by one; modeToggle's click
		// goes to its own listener set in initViews instead.
		if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_btn_back"))
		{
			// The title-bar back button confirms through DepartQueueDialogListener2, a different
			// listener from the hardware back key's.
			new AlertDialog.Builder(this)
			.setMessage("确定要退出会话?")
			.setPositiveButton("确定", new DepartQueueDialogListener2(this))
			.setNegativeButton("取消", null).create().show();
			
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_btn_send"))
		{
			sendMessage();
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_right_btn"))
		{
			openProfile();
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("type_select_normal_btn"))
		{
			//键盘
			toggleKeyboard(false);
			
			// Hides the keyboard, swaps the plus icon for its focused twin and opens the
			// extra-functions panel.
			normalTypeButton.setVisibility(View.GONE);
			focusedTypeButton.setVisibility(View.VISIBLE);
			extendFunsLayout.setVisibility(View.VISIBLE);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("type_select_focused_btn"))
		{
			//输入
			toggleKeyboard(true);
			
			normalTypeButton.setVisibility(View.VISIBLE);
			focusedTypeButton.setVisibility(View.GONE);
			
			emojiPager.setVisibility(View.GONE);
			extendFunsLayout.setVisibility(View.GONE);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("chatting_biaoqing_btn"))
		{
			//屏蔽输入法
			toggleKeyboard(false);
			// Shows the emoji pager with its page row; in voice mode it also restores the text row
			// and the toggle icon, like modeToggle's voice-off path but without showing the
			// keyboard.
			extendFunsLayout.setVisibility(View.GONE);
			emojiPager.setVisibility(View.VISIBLE);
			pageSelectLayout.setVisibility(View.VISIBLE);
			
			if(voiceMode)
			{
				//切换
				inputEditText.setFocusableInTouchMode(true);
				inputEditText.requestFocus();
				recordButton.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				voiceMode = false;

				modeToggle.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_chatting_setmode_msg_btn"));
			}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("chatting_picture_btn"))
		{
			// Request code 2 sends the result to the photo upload branch of onActivityResult,
			// which handles every code other than 1.
			startActivityForResult(new Intent(this, KFSelectPicActivity.class), 2);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//注册消息广播
		IntentFilter filter = new IntentFilter(
				"com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		// The export-flag overload exists from API 33; NOT_EXPORTED keeps other apps from
		// delivering to this receiver. onStop unregisters it.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(messageReceiver, filter);
		}
	}
		
	@Override
    protected void onResume()
	{
		super.onResume();
		
		// Title and workgroup are read from getIntent on every resume.
		this.windowTitle = this.getIntent().getStringExtra("wintitle");
		
		this.workgroupName = this.getIntent().getStringExtra("workgroupName");
		// the room's messages (MUCChatPacketListener) are kept under it too
		settingsManager.setCurrentWorkgroupName(this.workgroupName);
		    
		this.titleView.setText(windowTitle);
		
		//加入技能组
		XmppWorkgroup.getInstance(this).joinQueue(this.workgroupName);
			
		// The list and adapter are rebuilt from the database each time, so the screen shows what
		// MessageDatabase holds for workgroupName.
		messages = MessageDatabase.getInstance(this).getMessages(workgroupName);

		chatAdapter = new ChatMessageAdapter(this, messages);
		this.messageList.setAdapter(chatAdapter);
		
		
		messageList.setSelection(messageList.getCount() - 1);
		
    	/* Reset the recorder if the mime type changed while paused */
        if (resumePending && !TextUtils.equals("audio/amr", mimeType))
        {
            recorder.reset();
            mimeType = "audio/amr";
        }
        resumePending = false;

        // A recorder that does not match the recording service is reset before its state is
        // checked.
        if (!recorder.syncStateWithService()) {
            recorder.reset();
        }

        if (recorder.state() == 1) {
            /* the extension may have changed so update it */
            if (!recorder.sampleFile().getName().endsWith(".amr"))
                recorder.reset();
            else if ("audio/amr".equals(mimeType))
                timeCalculator.setBitRate(16384);
        }
        else
        {
            // Outside state 1, a sample whose file no longer exists is reset so no stale path
            // remains.
            File sampleFile = recorder.sampleFile();
            if (sampleFile != null && !sampleFile.exists())
                recorder.reset();
        }
        // a recording goes on while paused; its level updates, stopped in onPause, go on with it
        if (recorder.state() == 1)
            handler.postDelayed(amplitudeUpdater, 300);
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.soundrecorder.broadcast");

        // Paired with unregisterReceiver in onPause.
        registerReceiver(recorderReceiver, intentFilter);

        // If the recording service is still running it gets action_type 4 here; onPause sends it
        // 3.
        if (KFRecorderService.isRecording())
        {
            Intent intent = new Intent(this, KFRecorderService.class);
            intent.putExtra("action_type", 4);
            startService(intent);
        }
		
		
	}
	
	 @Override
	 protected void onPause() {
	        super.onPause();

	        // The recorder is stopped and its notification cancelled when it is outside state 1,
	        // or an AMR request or a byte cap is active; only state 1 with neither keeps running.
	        if ((recorder.state() != 1) || amrIntent
	                || (maxFileSize != -1)) {
	            recorder.stop();
	            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
	                    .cancel(62343234);
	        }

	        if (recorderReceiver != null) {
	            unregisterReceiver(recorderReceiver);
	        }
	        // Stops level polling while paused; onResume reposts it in state 1.
	        handler.removeCallbacks(amplitudeUpdater);

	        // Lets onResume know it follows a pause.
	        resumePending = true;

	        if (KFRecorderService.isRecording())
	        {
	            Intent intent = new Intent(this, KFRecorderService.class);
	            intent.putExtra("action_type", 3);
	            startService(intent);
	        }
	    }

	  @Override
	    protected void onStop() {
	        super.onStop();
	        
	        // Paired with onStart, so broadcasts arriving while the screen is hidden are not added
	        // to the list.
	        unregisterReceiver(messageReceiver);
	    }
	  
	   @Override
	    protected void onDestroy()
	   {
	        super.onDestroy();
	        // Releases the notification sound and the media receiver from onCreate; both are
	        // nulled after release.
	        handler.removeCallbacks(amplitudeUpdater);
	        if (mediaPlayer != null) {
	            mediaPlayer.release();
	            mediaPlayer = null;
	        }
	        if (mediaEjectReceiver != null) {
	            unregisterReceiver(mediaEjectReceiver);
	            mediaEjectReceiver = null;
	        }
	    }
	   
	/**
	 * Opens the profile screen for the current workgroup name.
	 */
	protected void openProfile()
	{
		Intent intent = new Intent(this, KFQProfileActivity.class);
		intent.putExtra("workgroupName", this.workgroupName);

        startActivity(intent);
	}
	
	protected void sendMessage()
	{
		// When offline it shows a toast, starts a visitor login and sends nothing.
		if(!XmppBuddies.isConnected())
		{
			Toast.makeText(this, "离线状态,发送失败", Toast.LENGTH_SHORT).show();
			
			KFInterfaces.visitorLogin(this);
			
			return;
		}
		
		
		// No room address has arrived yet, so there is nowhere to send to.
		if(mucJid == null)
		{
			Toast.makeText(this, "请稍后,正在联系客服", Toast.LENGTH_SHORT).show();
			return;
		}
		
        String body = inputEditText.getText().toString();

        // Empty text only shows a toast; whitespace-only text is still sent.
        if (!"".equals(body))
        {
        	//将表情字符转换成[中文]再发送
        	KFTools.send(KFExpressionUtil.faceToCN(this, body), mucJid, "groupchat", this);
			
			// Re-read after sending, so the stored and shown copy is the input text, not the
			// faceToCN form.
			String text = inputEditText.getText().toString();
			
			//插入到数据库
			long id = MessageDatabase.getInstance(getApplicationContext()).addMessage(workgroupName, text, 1);
			
			KFQChatEntity entity = new KFQChatEntity();
			entity.setId((int) id);
			entity.setDate(KFUtils.getDate());
			entity.setSend(1);
			entity.setText(text);
			messages.add(entity);
			chatAdapter.notifyDataSetChanged();
			// Cleared only after the message is stored and listed.
			inputEditText.setText("");
			
			messageList.setSelection(messageList.getCount() - 1);
			
        }
        else
        {
        	Toast.makeText(this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
        }

        
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Handles hold-to-talk using the window positions of the record button and the cancel
		// area; outside voice mode the event goes straight to super.
		if(voiceMode)
		{
			int[] location = new int[2] ;
			recordButton.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
			 
			int btn_rc_Y = location[1];
		    int btn_rc_X = location[0];
		    
		    int[] del_location = new int[2] ;
		    cancelLayout.getLocationInWindow(del_location); //获取在当前窗口内的绝对坐标
			 
		    int del_Y = del_location[1];
		    int del_x = del_location[0];
			
		    // Starts only when idle, so a second DOWN during a capture is ignored; the press
		    // counts when it lies below and right of the button's top-left corner, with no lower
		    // or right bound.
		    if(event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1)
			{
				if(event.getY() > btn_rc_Y && event.getX() > btn_rc_X)
				{
					recordButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_btn_pressed"));
					
					recordHintWindow.setVisibility(View.VISIBLE);
					
					loadingHint.setVisibility(View.VISIBLE);
					recordingHint.setVisibility(View.GONE);
					tooShortHint.setVisibility(View.GONE);
					
					//延迟300ms
			        handler.postDelayed(new Runnable()
			        {
						@Override
						public void run()
						{
							// Skipped if the too-short hint took over within those 300 ms.
							if(!tooShortFlag)
							{
								loadingHint.setVisibility(View.GONE);
								recordingHint.setVisibility(View.VISIBLE);
							}
						}
					}
			        , 300);

			        cancelBg.setVisibility(View.VISIBLE);
					cancelLayout.setVisibility(View.GONE);
			        
			        recordStartTime = System.currentTimeMillis();
			        
			        // Joins username, "to", workgroup and KFUtils' voice timestamp with
			        // underscores.
			        recordFileName = settingsManager.getUsername() + "_" + "to_" + workgroupName + "_" + KFUtils.getVoiceTimestamp();
			        
			        beginVoiceCapture(recordFileName);
			        // Marks the capture as running so the matching ACTION_UP is handled below.
			        recordState = 2;
			        
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP && recordState == 2)
			{
                //结束录音（保存录音文件）
				recordButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_btn_nor"));
				
				// Inclusive bounds of the cancel area at its current position and size; releasing
				// inside discards the capture.
				if(event.getY() >= del_Y
		                &&event.getY() <= del_Y + cancelLayout.getHeight()
		                &&event.getX() >= del_x
		                &&event.getX() <= del_x + cancelLayout.getWidth()) 
				{
					
					recordHintWindow.setVisibility(View.GONE);
					
					cancelBg.setVisibility(View.VISIBLE);
					cancelLayout.setVisibility(View.GONE);
					
				    stopVoiceRecording(); //暂停录音，但是文件没有删除  
			        // Back to idle before the file is deleted, so a new press can start.
			        recordState = 1;  
			        //删除录音文件
			        File file =new File(KFFileUtils.getVoiceWritePath(recordFileName + ".amr")); 

			        if (file.exists()) 
			        {
			        	file.delete();
			        }
			        
		        } 
				else 
				{  
					
				    recordingHint.setVisibility(View.GONE);
				    
				    stopVoiceRecording();//结束录音（保存录音文件)  
				    recordEndTime = System.currentTimeMillis();
					
	                recordState = 1;
	                
	                // Integer division floors to whole seconds: a 950 ms hold gives 0 and is too
	                // short, 30999 ms gives 30 and is kept, 31000 ms gives 31 and is too long.
	                recordDuration = (int) (recordEndTime - recordStartTime)/ 1000;
	                
	                KFLog.dd("time:" + recordDuration);
	                
	                if(recordDuration < 1)
	                {
	                	// Holds back the pending 300 ms recording hint; the 500 ms runnable clears
	                	// the flag along with the hint.
	                	tooShortFlag = true;
	                	
	                	loadingHint.setVisibility(View.GONE);
						recordingHint.setVisibility(View.GONE);
						tooShortHint.setVisibility(View.VISIBLE);
	                	
	                	handler.postDelayed(new Runnable()
	        	        {
	        				@Override
	        				public void run()
	        				{
	        					
	        					tooShortHint.setVisibility(View.GONE);
	        					recordHintWindow.setVisibility(View.GONE);
	        					
	        					tooShortFlag = false;
	        				}
	        			}
	        	        , 500);
	                	
	                	//删除录音文件
		                File file =new File(KFFileUtils.getVoiceWritePath(recordFileName + ".amr")); 
		    
				        if (file.exists()) 
				        {
				        	file.delete();
				        }
				        
	                	// Returns without calling super, so the upload below is skipped.
	                	return false;
	                }
	                else if(recordDuration > 30)
	                {
	                	loadingHint.setVisibility(View.GONE);
						recordingHint.setVisibility(View.GONE);
						tooLongHint.setVisibility(View.VISIBLE);

	                	handler.postDelayed(new Runnable()
	        	        {
	        				@Override
	        				public void run()
	        				{
	        					tooLongHint.setVisibility(View.GONE);
	        					recordHintWindow.setVisibility(View.GONE);
	        				}
	        			}
	        	        , 500);

	                	//删除录音文件
		                File file =new File(KFFileUtils.getVoiceWritePath(recordFileName + ".amr")); 
		    
				        if (file.exists()) 
				        {
				        	file.delete();
				        }
	                	
	                	return false;
	                }

                    // Only captures of 1 to 30 seconds that were not cancelled reach this point.
                    recordHintWindow.setVisibility(View.GONE);

	                //上传语言消息至服务器
				    KFNetworkUtils networkUtils = new KFNetworkUtils();
				    // Uploads the saved file with its duration as a string; UploadFileTask is an
				    // inner class, hence networkUtils.new.
				    KFNetworkUtils.UploadFileTask task = networkUtils
							.new UploadFileTask(this.workgroupName, this.settingsManager.getUsername(), String.valueOf(recordDuration), recordFileName + ".amr", "", this);
				     task.execute(KFFileUtils.getVoiceWritePath(recordFileName + ".amr"));
				}
			}
		    
			
			// Runs for every event in voice mode: above the button the cancel area shows, and it
			// is highlighted only while the finger is inside its bounds.
			if(event.getY() < btn_rc_Y)
			{
				Animation mLitteToAni = AnimationUtils.loadAnimation(this, KFResUtil.getResofR(this).getAnim("zaltetro_cancel_rc"));  
		        Animation mLitteToAni2 = AnimationUtils.loadAnimation(this, KFResUtil.getResofR(this).getAnim("zaltetro_cancel_rc2")); 

		        //拖动
				cancelBg.setVisibility(View.GONE);
				cancelLayout.setVisibility(View.VISIBLE);
				cancelLayout.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_cancel_bg"));
				
				
				if(event.getY() >= del_Y
	                &&event.getY() <= del_Y + cancelLayout.getHeight()
	                &&event.getX() >= del_x
	                &&event.getX() <= del_x + cancelLayout.getWidth()) 
				{
					cancelLayout.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_cancel_bg_focused"));
					cancelIcon.startAnimation(mLitteToAni);
					
					cancelIcon.startAnimation(mLitteToAni2);
			    }
			}
			else
			{
				// At or below the button the idle cancel background returns and resource 0 clears
				// the area's background.
				cancelBg.setVisibility(View.VISIBLE);
				cancelLayout.setVisibility(View.GONE);
				cancelLayout.setBackgroundResource(0);
			}
		}
	
		return super.onTouchEvent(event);
	}
	
	/** begin recode */    
    private void beginVoiceCapture(String filename) 
    {    
        KFLog.dd(filename);

        // Records to recordFileName rather than filename; the only caller, onTouchEvent, passes
        // that same field.
        this.startRecording(this.recordFileName);  
           
        // time  
        handler.postDelayed(amplitudeUpdater, 300); 
           
    }  
    
    /** stop recode */  
   final void stopVoiceRecording()
   {  
	   // Polling is removed before the recorder is stopped and reset, and the lowest level image
	   // is put back.
	   handler.removeCallbacks(amplitudeSampler);
       handler.removeCallbacks(amplitudeUpdater);
					
       recorder.stop();
       recorder.reset();

       amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp1"));
   }  
    
   /** update popup window which volume show */  
   private void updateAmplitudeIcon(double mAmplitude)
   {  
       // The level is truncated to int and mapped 0 to amp1 through 6 to amp7; any other value,
       // negative or 7 and up, also shows amp7. E.g. 3.8 becomes 3 and shows amp4.
       int x = (int) mAmplitude;  
       
       switch (x)  
       {  
           case 0:  
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp1"));   
               break;  
           case 1:  
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp2"));   
               break;  
           case 2:  
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp3"));   
               break;  
           case 3:                   
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp4"));   
               break;  
           case 4:   
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp5"));   
               break;  
           case 5:   
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp6"));   
               break;  
           case 6:   
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp7"));   
               break;  
           default:   
               amplitudeIcon.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_amp7")); 
               break;  
       } 
       
       
   }  

	/*
	 * 显示隐藏键盘
	 */
	private void toggleKeyboard(boolean show)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Showing toggles the soft input, so it closes a keyboard that is already open; hiding
		// needs a focused view's window token and does nothing when none has focus.
		if(show)
		{
			//显示键盘
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
		}
		else
		{
			//隐藏键盘
			View focused = this.getCurrentFocus();
			if(focused != null)
			{
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 1 brings either a "result" string for the input box on RESULT_OK or, on
		// RESULT_FIRST_USER, a request to clear the history after confirmation; every other code
		// is treated as the picture picker.
		if (requestCode == 1)
		{
			switch (resultCode)
			{
			case RESULT_OK:
				Bundle bundles = intent.getExtras();
				String scanResult = bundles.getString("result");
				inputEditText.setText(scanResult);
				break;
			case RESULT_FIRST_USER:
				// 清空聊天记录
				new AlertDialog.Builder(this)
				.setMessage("确认清空聊天记录?")
				.setPositiveButton("确定", new ClearHistoryDialogListener(this))
				.setNegativeButton("取消", null).create().show();
				break;
			default:
				break;
			}
		}
		else
		{
			// Only a successful pick uploads, and the result bundle must hold "photo_path".
			if (resultCode == RESULT_OK)
			{
				Bundle bundles = intent.getExtras();
				this.photoPath = bundles.getString("photo_path");
				KFNetworkUtils networkUtils = new KFNetworkUtils();
				KFNetworkUtils.UploadImageTask task = networkUtils.new UploadImageTask(this.workgroupName, this.settingsManager.getUsername(), "", this);
				task.execute(photoPath);
			}
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		
		
	}

    /**
     * 录音广播接收类
     * 
     */
    public class RecorderReceiver extends BroadcastReceiver
    {

        /**
         * An interruption stores the flag and error text and resets the recorder; any other
         * broadcast of this action stops it, and a stored error without interruption resets it as
         * well.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (action.equalsIgnoreCase("com.android.soundrecorder.broadcast"))
            {
                // Get result from intent
                String result = intent.getStringExtra("result");
                if (result != null)
                    KFLog.dd(result);
                

                if (intent.getBooleanExtra("Interrupted", false))
                {
                    KFQChatActivity.this.sampleInterrupted = true;
                    KFQChatActivity.this.errorMessage = intent.getStringExtra("Error");
                    recorder
                            .reset();
                }
                else
                    recorder
                            .stop();

                // Reset the recorder if an error occurred.
                if (errorMessage != null && !sampleInterrupted) {
                    recorder.reset();
                }

            }
        }
    }


    @Override
    public void onStateChanged(int state)
    {

	}


    @Override
    public void onError(int error) {

    }

    /**
     * Resets the recorder when external storage is ejected, unmounted or mounted.
     */
    private void registerMediaReceiver() {
        // The null check keeps repeated calls to one registration; media broadcasts carry the
        // mount point as a file URI, so the filter needs the "file" scheme to match.
        if (mediaEjectReceiver == null) {
            mediaEjectReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    // Any mount change clears the interruption flag and drops the current sample.
                    sampleInterrupted = false;
                    recorder.reset();

                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mediaEjectReceiver, iFilter);
        }

    }
    
    
	/*
	 * 初始化视图
	 */
	private void initViews()
	{
		// The notification sound is created once here, started by messageReceiver and released in
		// onDestroy.
		mediaPlayer = MediaPlayer.create(this, KFResUtil.getResofR(this).getRaw("zaltetro_newmsg"));
		mediaPlayer.setOnCompletionListener(this);
		
		sendButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_send"));
		sendButton.setOnClickListener(this);
		
		backButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_back"));
		backButton.setOnClickListener(this);
		
		titleView = (TextView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_win_title"));
		
		inputEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("et_sendmessage"));
		
		messageList = (ListView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_listview"));
		// After confirmation it removes the entry from memory, database and adapter, then treats
		// the entry's text as a file path and deletes that file if it exists; plain text only logs
		// "not exist".
		messageList.setOnItemLongClickListener(new OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick( AdapterView<?> parent,
							View view, final int position, long id)
					{
						new AlertDialog.Builder(KFQChatActivity.this)
		    			.setMessage("确定要删除此条消息？")
		    			.setPositiveButton("确定", new DialogInterface.OnClickListener()
		    			{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								//1、删除内存消息
								KFQChatEntity entity = (KFQChatEntity)messages.get(position);
								
								//2. 删除数据库消息
								MessageDatabase.getInstance(getApplicationContext()).deleteMessage(entity.getId());
								
								//3. 删除界面消息
								messages.remove(position);
								
								chatAdapter.notifyDataSetChanged();
								
								//4. 删除本地资源（如果是图片或者是声音）
								File file = new File(entity.getText());
								if(file.exists())
								{
									if(file.delete())
									{
										KFLog.dd(entity.getText() + " deleted");
									}
								}
								else
								{
									KFLog.dd(entity.getText() + " not exist");
								}

							}
						}).setNegativeButton("取消", null).create().show();

						// The long press is reported as not consumed.
						return false;
					}
				});
		
		rightButton = (ImageButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_right_btn"));
		rightButton.setOnClickListener(this);
		
		// This listener is replaced by the one set further down, so its clicks never reach
		// onClick.
		modeToggle = (ImageView)findViewById(KFResUtil.getResofR(this).getId("ivPopUp"));
		modeToggle.setOnClickListener(this);
		
		amplitudeIcon = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_amp1"));
		
		recordHintWindow = (View)findViewById(KFResUtil.getResofR(this).getId("zaltetro_qvoice_rcd_hint_window"));
		
		cancelBg = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_bg"));
		cancelIcon = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_icon"));
		cancelLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_cancel_bg_focused"));
		
		recordingHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_rcding"));
		
		loadingHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_loading"));
		
		tooShortHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_tooshort"));
		
		tooLongHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_rcd_hint_toolong"));
		
		recordButton = (TextView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_record_btn"));
		
		bottomLayout = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_btn_bottom"));
		
		normalTypeButton = (ImageView)findViewById(KFResUtil.getResofR(this).getId("type_select_normal_btn"));
		normalTypeButton.setOnClickListener(this);
		
		focusedTypeButton = (ImageView)findViewById(KFResUtil.getResofR(this).getId("type_select_focused_btn"));
		focusedTypeButton.setOnClickListener(this);
		
		emojiButton = (ImageView)findViewById(KFResUtil.getResofR(this).getId("chatting_biaoqing_btn"));
		emojiButton.setOnClickListener(this);
		
		pictureButton = (ImageView)findViewById(KFResUtil.getResofR(this).getId("chatting_picture_btn"));
		pictureButton.setOnClickListener(this);
		
		
		messageList.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any scroll state change, including the start of a drag, hides the keyboard.
				toggleKeyboard(false);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				
			}
		});
		
		modeToggle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				// Leaving voice mode refocuses the input box and shows the keyboard; entering it
				// hides the keyboard and any open emoji pager and shows the hold-to-talk button.
				// Both paths reset the plus icon.
				if(voiceMode)
				{
					//键盘
					toggleKeyboard(true);
					//切换
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					recordButton.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					voiceMode = false;

					modeToggle.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_chatting_setmode_msg_btn"));
				}
				else
				{
					//屏蔽输入法
					toggleKeyboard(false);
					
					if(emojiPager.isShown())
					{
						emojiPager.setVisibility(View.GONE);
					}
					recordButton.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);
					
					modeToggle.setImageResource(KFResUtil.getResofR(KFQChatActivity.this).getDrawable("zaltetro_chatting_setmode_voice_btn"));
					voiceMode = true;
				}
				
				
				//2、 设置选择图标为 "+"
				normalTypeButton.setVisibility(View.VISIBLE);
				focusedTypeButton.setVisibility(View.GONE);
			}
		});
		
		//按住说话
		recordButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				// The button's own listener consumes nothing.
				return false;
			}
		});
		
		
		extendFunsLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("extendFuns_select"));
		pageSelectLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("page_select"));

		page0Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page0_select"));
		page1Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page1_select"));
		page2Indicator = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page2_select"));

		// The dots start hidden; GuidePageChangeListener only swaps their images and nothing here
		// shows them again.
		page0Indicator.setVisibility(View.GONE);
		page1Indicator.setVisibility(View.GONE);
		page2Indicator.setVisibility(View.GONE);
		
		// /初始化表情资源
		faceImages0 = new int[]
		{ 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f000"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f001"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f002"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f003"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f004"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f005"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f006"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f007"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f008"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f009"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f010"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f011"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f012"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f013"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f014"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f015"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f016"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f017"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f018"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f019"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f020"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f021"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f022"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f023")
		};
		
		faceImages1 = new int[]
		{ 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f024"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f025"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f026"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f027"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f028"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f029"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f030"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f031"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f032"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f033"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f034"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f035"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f036"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f037"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f038"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f039"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f040"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f041"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f042"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f043"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f044"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f045"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f046"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f047")
		};
		
		faceImages2 = new int[]
		{ 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f048"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f049"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f050"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f051"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f052"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f053"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f054"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f055"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f056"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f057"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f058"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f059"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f060"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f061"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f062"),	
				KFResUtil.getResofR(this).getDrawable("zaltetro_f063"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f064"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f065"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f066"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f067"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f068"),				
				KFResUtil.getResofR(this).getDrawable("zaltetro_f069"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f070"), 
				KFResUtil.getResofR(this).getDrawable("zaltetro_f071")
		};

		// Clicks index these directly by position, so each must have at least as many entries as
		// its image array.
		expressionNames0 = KFExpressions.expressionImgNames;
		expressionNames1 = KFExpressions.expressionImgNames1;
		expressionNames2 = KFExpressions.expressionImgNames2;

		emojiPager = (ViewPager)findViewById(KFResUtil.getResofR(this).getId("viewpager"));
    }

    
    /**
     * 给表情GridView初始化
     */
	private void initFaceGrids()
	{
		
		// Inflates three grid pages, fills only the first with an adapter here and serves all
		// three from pageViews through a minimal PagerAdapter.
		LayoutInflater mLi = LayoutInflater.from(this);
		
		pageViews = new ArrayList();
		faceGrid1 = (GridView)mLi.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid1"), null);

		// Each row is a one-key map; SimpleAdapter binds its "image" drawable id to the view with
		// id "image" in the single-expression layout.
		List fiveList = new ArrayList();
		for (int i = 0; i < faceImages0.length; i++) 
		{
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", faceImages0[i]);
			fiveList.add(listItem);
		}
		
		SimpleAdapter mSchedule1 = new SimpleAdapter(this,                
				fiveList,//数据来源   
                KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"),
                new String[] {"image"},   
                new int[] {KFResUtil.getResofR(this).getId("image")}
		); 
		faceGrid1.setAdapter(mSchedule1);
		faceGrid1.setOnItemClickListener(new OnItemClickListener() 
		{	
			// 表情点击
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 转换成image的Span ,才可以在字符串中正常显示, 显示的是image
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), faceImages0[(position % faceImages0.length)]);
				ImageSpan imageSpan = new ImageSpan(KFQChatActivity.this, bitmap);
				// The span text is the name without its first and last characters, and the span
				// end, name length minus 2, covers exactly that text.
				SpannableString spannableString = new SpannableString(expressionNames0[position].substring(1, expressionNames0[position].length() - 1));
				spannableString.setSpan(imageSpan, 0, expressionNames0[position].length() - 2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				inputEditText.append(spannableString);
			}
		});
		
		// Grids 2 and 3 get their adapters from GuidePageChangeListener when their page is
		// selected.
		faceGrid2 = (GridView)mLi.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid2"), null);
		faceGrid3 = (GridView)mLi.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid3"), null);
		
		
		pageViews.add(faceGrid1);
		pageViews.add(faceGrid2);
		pageViews.add(faceGrid3);
		
		emojiPager.setAdapter(new PagerAdapter()
		{

			@Override
			public boolean isViewFromObject(View arg0, Object arg1)
			{
				// Each page's object is the grid view itself, so an identity check is enough.
				if(arg0 == arg1)
				{
					return true;
				}
				return false;
			}

			@Override
			public int getCount()
			{
				return pageViews.size();
			}
			
			// Removed views stay in pageViews and are added back when their page returns.
			@Override
			public void destroyItem(View container, int position, Object object)
			{
				((ViewPager)container).removeView((View)pageViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position)
			{
				((ViewPager)container).addView((View)pageViews.get(position));
				return pageViews.get(position);
			}
			
		});
		// The listener needs this activity's indicators, grids and name arrays, all set before
		// this call.
		emojiPager.setOnPageChangeListener(new GuidePageChangeListener(this));
	
   
	}
}
