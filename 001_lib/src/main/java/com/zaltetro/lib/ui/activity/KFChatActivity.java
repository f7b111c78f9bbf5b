/*
 * Runs a one-to-one chat screen: it loads the stored history for the peer named in the launching
 * intent's "username" extra, sends typed text with emoji pictures turned into text codes, records
 * press-and-hold voice clips, uploads chosen pictures, and appends messages that arrive as in-app
 * broadcasts. Voice capture flows from onTouchEvent through startVoiceRecording and startRecording
 * to KFRecorder. While it runs, amplitudeUpdater polls the level on the shared main-thread handler
 * until stopVoiceRecording. On release, the clip's whole-second length decides whether the file is
 * discarded or handed to an upload task. Receivers are tied to lifecycle pairs: the message
 * receiver to onStart/onStop, the recorder receiver to onResume/onPause, and the media receiver to
 * onCreate/onDestroy. Touch events share recordState, voiceMode and voiceFileName, so a release
 * only acts after a press that actually started recording.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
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

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.ChatMessageAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFExpressions;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFNetworkUtils.UploadFileTask;
import com.zaltetro.lib.utils.KFNetworkUtils.UploadImageTask;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天详细信息
 */
public class KFChatActivity extends Activity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener,
        KFRecorder.OnStateChangedListener {

	/**
	 * Created on the main thread together with the activity, so every runnable posted to it
	 * (amplitude polling, hint timers) runs on the UI thread and may touch views directly.
	 */
	Handler handler = new Handler();

	private Button sendButton;// 发送按钮
	private Button backButton;// 返回按钮
	private ImageButton rightButton;// 清空
	private TextView chatNameView;
	EditText messageInput;
	ListView messageList;// 消息框
	ChatMessageAdapter adapter;

	/**
	 * Holds KFChatEntity rows for the open chat and is reloaded from KFMessageHelper on every
	 * onResume; the long-click handler indexes it with the list view's item position.
	 */
	List messages;

	TextView voiceButton;
	RelativeLayout bottomLayout;
	LinearLayout loadingHint;
	LinearLayout recordingHint;
	LinearLayout tooShortHint;
	LinearLayout tooLongHint;

	private ImageView popupImage;// 声音振幅提示图像
	private ImageView scPopupImage;// 滑动取消
	View popupView; //声音振幅提示图
	private LinearLayout deleteLayout;//滑动取消区域
	ImageView modeToggle;// 声音或键盘切换
	private ImageView volumeImage;// 音量震动幅度
	/**
	 * True while the hold-to-talk button replaces the text input row; onTouchEvent only handles
	 * recording gestures when this is set.
	 */
	boolean voiceMode = false;

	/**
	 * Set to 2 only after a press inside the talk button starts a recording, and back to 1 on
	 * release, so a release without a matching press is ignored.
	 */
	private int recordState = 1; //1:空闲状态，2:录音中
	/**
	 * Base name shared by the press and release handlers; the recorded file, its deletion and its
	 * upload all use this name plus ".amr".
	 */
	private String voiceFileName;
	/**
	 * elapsedRealtime readings from press and release; their difference in whole seconds is the
	 * clip length that gets sent.
	 */
	private long recordStartTime;
	private long recordEndTime;
	/**
	 * Set by a too-short release so the 300 ms loading-to-recording hint swap scheduled by the
	 * press does not show the recording hint; the 500 ms too-short timer clears it again.
	 */
	boolean tooShort = false;
	
	public ImageView typeNormalButton;//切换图片of
    public ImageView typeFocusedButton;//切换图片on	
	private ImageView locationButton;//地点
	private ImageView emojiButton;//表情
	private ImageView pictureButton;//图片
	
	ViewPager viewPager;
	ArrayList<GridView> pageViews;//页面容器
	
    /**
     * Each page pairs an icon array with a name array, and a tap reads both at the same position,
     * so the name at index i must belong to the icon at index i.
     */
    int[] faceIcons1;
    String[] faceNames1;
    
    int[] faceIcons2;
    String[] faceNames2;

    int[] faceIcons3;
    String[] faceNames3;
	
	public LinearLayout extendFunsLayout;
	
	ImageView pageDot0;
	ImageView pageDot1;
	ImageView pageDot2;
	
	/**
	 * Drawable ids for 72 emoji resources, 24 per page in resource order; onCreate fills them and
	 * shares the same arrays with faceIcons1 to faceIcons3.
	 */
	public int[] faceResIds1 ;
	public int[] faceResIds2;
	public int[] faceResIds3;
	
	
	private GridView faceGrid1;
	GridView faceGrid2;
	GridView faceGrid3;
	private LinearLayout pageSelectLayout;

	/**
	 * Holds the same value as username, both read from the intent in onResume; used as the peer
	 * key for storage, the unread counter and matching incoming broadcasts.
	 */
	String chatUser;

	Vibrator vibrator;
	
	/**
	 * Path returned by the picture picker through onActivityResult, passed to the image upload.
	 */
	private String photoPath;
	
	private String username;

	KFSettingsManager settings;
	MediaPlayer newMessageSound;

	/**
	 * Every assignment in this class sets audio/amr, and startRecording rejects any other type
	 * with an exception.
	 */
	private String mimeType = "audio/amr";

	/**
	 * Set to true in onPause and reset in onResume.
	 */
	private boolean paused = false;

	/**
	 * The object that encapsulates the recorder
	 */
	KFRecorder recorder;

	/**
	 * The BroadcastReceiver object, used to receive the recorder service broadcast.
	 */
	private KFChatActivity$RecorderReceiver recorderReceiver;

	/**
	 * Set when recording could not start because of a storage problem.
	 */
	boolean sampleInterrupted = false;

	/**
	 * tells if this activity is invoked by other apps
	 */
	private boolean intentMode = false;

	/**
	 * the last error message shown to the user
	 */
	private String errorMessage = null;

	/**
	 * When KFChatActivity is invoked by other apps, this indicates the maximum
	 * size of the generated audio file
	 */
	private long maxFileSize = -1;

	/**
	 * Estimates remaining recording time based on available disk space and
	 * bitrate
	 */
	private KFRemainingTimeCalculator timeCalculator;

	/**
	 * The BroadcastReceiver object, used to listen for media eject intent.
	 */
	private BroadcastReceiver mediaReceiver = null;

	private Runnable timerRunnable = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Reads the recorder level every 300 ms and re-posts itself, so it keeps running until
	 * removeCallbacks is called in stopVoiceRecording or onPause; startVoiceRecording starts it,
	 * and so does onResume when the recorder is in state 1.
	 */
	Runnable amplitudeUpdater = new Runnable() {
		public void run() {
			double amplitude = recorder.getAmplitude();
			updateVolumeIcon(amplitude);
			handler.postDelayed(amplitudeUpdater, 300);
		}
	};
	
    /**
     * Builds the recorder, receivers and notification sound, restores any saved recorder bundle,
     * then looks up the views and wires their listeners. The chat history is loaded later, in
     * onResume, because that is where the peer name is read from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_chat_activity"));
        
        settings = KFSettingsManager.getSettingsManager(this);

        recorder = new KFRecorder(this);
        recorder.setOnStateChangedListener(this);

        recorderReceiver = new KFChatActivity$RecorderReceiver(this);
        timeCalculator = new KFRemainingTimeCalculator();

        // Registered once here and removed in onDestroy; any media eject, unmount or mount
        // broadcast resets the recorder.
        registerMediaReceiver();

        // Restore the saved recorder state.
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; when no bundle was saved because
            // nothing had been recorded, sampleInterrupted stays false and maxFileSize stays -1.
            Bundle recorderState = savedInstanceState.getBundle("recorder_state");
            if (recorderState != null) {
                recorder.restoreState(recorderState);
                sampleInterrupted = recorderState.getBoolean(
                        "sample_interrupted", false);
                maxFileSize = recorderState.getLong("max_file_size", -1);
            }
        }

        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (intentMode) {
            recorder.reset();
        }

        // Created once and released in onDestroy; messageReceiver plays it for messages that
        // belong to no open chat, outside quiet hours.
        newMessageSound = MediaPlayer.create(this, KFResUtil.getResofR(this).getRaw("zaltetro_newmsg"));
        newMessageSound.setOnCompletionListener(this);

        sendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("btn_send"));
        sendButton.setOnClickListener(this);

        backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("btn_back"));
        backButton.setOnClickListener(this);

        chatNameView = (TextView) findViewById(KFResUtil.getResofR(this).getId("chat_name"));

        messageInput = (EditText) findViewById(KFResUtil.getResofR(this).getId("et_sendmessage"));

        messageList = (ListView) findViewById(KFResUtil.getResofR(this).getId("listview"));
        
        // A long press asks for confirmation, then deletes the message from the database by its id
        // and removes it from the in-memory list. The list is changed before notifyDataSetChanged,
        // so the refresh sees the removal.
        messageList.setOnItemLongClickListener(new OnItemLongClickListener(){

			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(KFChatActivity.this)
					.setMessage("确认删除该条消息?")
					.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// position is the list view position at the moment of the long
								// press, captured as final and used directly as an index into
								// messages.
								KFChatEntity entity = (KFChatEntity)messages.get(position);
								
			        			KFMessageHelper.getMessageHelper(getApplicationContext()).deleteMessageById(entity.getId());
			        			
			        			messages.remove(position);
			        			adapter.notifyDataSetChanged();
							}
					})
					.setNegativeButton("取消", null).create().show();
				
				return true;
			}
        	
        });

        // right_btn opens the clear-history confirmation through onClick.
        rightButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("right_btn"));
        rightButton.setOnClickListener(this);

		/**
		 * 声音或键盘的切换
		 */
        modeToggle = (ImageView) findViewById(KFResUtil.getResofR(this).getId("ivPopUp"));
        // A view keeps only one click listener, so the anonymous listener set further down
        // replaces this one; onClick has no branch for this id anyway.
        modeToggle.setOnClickListener(this);
        
        // 麦克风音量大小
        volumeImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("volume"));
        popupView = findViewById(KFResUtil.getResofR(this).getId("rcChat_popup"));
        popupImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("img1"));
        scPopupImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("sc_img1"));
        deleteLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("del_re"));
        
        recordingHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_rcding"));
        loadingHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_loading"));
        tooShortHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_tooshort"));
        tooLongHint = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_toolong"));

        // 按住说话
        voiceButton = (TextView) findViewById(KFResUtil.getResofR(this).getId("btn_rcd"));

        // 输入框
        bottomLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("btn_bottom"));

        typeNormalButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("type_select_normal_btn"));
        typeNormalButton.setOnClickListener(this);
        
        typeFocusedButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("type_select_focused_btn"));
        typeFocusedButton.setOnClickListener(this);
        
        emojiButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("chatting_biaoqing_btn"));
        emojiButton.setOnClickListener(this);
        
        pictureButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("chatting_picture_btn"));
        pictureButton.setOnClickListener(this);
        
        locationButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("chatting_location_btn"));
        locationButton.setOnClickListener(this);
        
        locationButton.setVisibility(View.GONE);
                
        // Any change of scroll state, including the start of a drag, hides the keyboard.
        messageList.setOnScrollListener(new OnScrollListener(){


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}


			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				toggleKeyboard(false);//关闭键盘
			}
        	
        });
        
        // Toggles between text mode and hold-to-talk mode. In both directions the function-strip
        // toggle goes back to its normal image, while extendFunsLayout keeps its current
        // visibility.
        modeToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Leaving voice mode shows the keyboard, focuses the input and swaps the talk
                // button for the input row.
                if (voiceMode) {
                	//显示输入框
                	toggleKeyboard(true);//打开键盘

            		messageInput.setFocusableInTouchMode(true);
            		messageInput.requestFocus();
                	
                	voiceButton.setVisibility(View.GONE);
                	bottomLayout.setVisibility(View.VISIBLE);
                	
                	voiceMode = false;
                	
        			modeToggle.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_chatting_setmode_msg_btn"));
                } else {
                	// Entering voice mode hides the keyboard and the emoji pager, so only the talk
                	// button remains.
                	toggleKeyboard(false);//关闭键盘
                	if(viewPager.isShown()){
                		viewPager.setVisibility(View.GONE);
                    }
                	
                	//显示录音按钮
                	voiceButton.setVisibility(View.VISIBLE);
                	bottomLayout.setVisibility(View.GONE);
                	
        			modeToggle
        					.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_chatting_setmode_voice_btn"));
                	voiceMode = true;
                }
                
                typeNormalButton.setVisibility(View.VISIBLE);
                typeFocusedButton.setVisibility(View.GONE);
            }
        });
        
        
        voiceButton.setOnTouchListener(new OnTouchListener() {

		// 不消费事件，录音手势在 onTouchEvent 中处理
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}}
				
		);
        
		// Strip holding the picture, emoji and location buttons; the type_select toggle pair shows
		// and hides it in onClick.
		extendFunsLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("extendFuns_select"));

        pageSelectLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("page_select"));
        
        pageDot0 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("page0_select"));
        pageDot1 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("page1_select"));
        pageDot2 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("page2_select"));
        
        // All three page dots start hidden; GuidePageChangeListener shows one only after a page is
        // selected.
        pageDot0.setVisibility(View.GONE);
        pageDot1.setVisibility(View.GONE);
        pageDot2.setVisibility(View.GONE);

        // Page one must hold at least 24 ids, because setupFacePages fills the first grid with a
        // fixed 24-item loop.
        faceResIds1 = new int[]{
				KFResUtil.getResofR(this).getDrawable("zaltetro_f000"),KFResUtil.getResofR(this).getDrawable("zaltetro_f001"),KFResUtil.getResofR(this).getDrawable("zaltetro_f002"),KFResUtil.getResofR(this).getDrawable("zaltetro_f003"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f004"),KFResUtil.getResofR(this).getDrawable("zaltetro_f005"),KFResUtil.getResofR(this).getDrawable("zaltetro_f006"),KFResUtil.getResofR(this).getDrawable("zaltetro_f007"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f008"),KFResUtil.getResofR(this).getDrawable("zaltetro_f009"),KFResUtil.getResofR(this).getDrawable("zaltetro_f010"),KFResUtil.getResofR(this).getDrawable("zaltetro_f011"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f012"),KFResUtil.getResofR(this).getDrawable("zaltetro_f013"),KFResUtil.getResofR(this).getDrawable("zaltetro_f014"),KFResUtil.getResofR(this).getDrawable("zaltetro_f015"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f016"),KFResUtil.getResofR(this).getDrawable("zaltetro_f017"),KFResUtil.getResofR(this).getDrawable("zaltetro_f018"),KFResUtil.getResofR(this).getDrawable("zaltetro_f019"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f020"),KFResUtil.getResofR(this).getDrawable("zaltetro_f021"),KFResUtil.getResofR(this).getDrawable("zaltetro_f022"),KFResUtil.getResofR(this).getDrawable("zaltetro_f023")
			    };
        faceResIds2 = new int[] {
				KFResUtil.getResofR(this).getDrawable("zaltetro_f024"),KFResUtil.getResofR(this).getDrawable("zaltetro_f025"),KFResUtil.getResofR(this).getDrawable("zaltetro_f026"),KFResUtil.getResofR(this).getDrawable("zaltetro_f027"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f028"),KFResUtil.getResofR(this).getDrawable("zaltetro_f029"),KFResUtil.getResofR(this).getDrawable("zaltetro_f030"),KFResUtil.getResofR(this).getDrawable("zaltetro_f031"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f032"),KFResUtil.getResofR(this).getDrawable("zaltetro_f033"),KFResUtil.getResofR(this).getDrawable("zaltetro_f034"),KFResUtil.getResofR(this).getDrawable("zaltetro_f035"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f036"),KFResUtil.getResofR(this).getDrawable("zaltetro_f037"),KFResUtil.getResofR(this).getDrawable("zaltetro_f038"),KFResUtil.getResofR(this).getDrawable("zaltetro_f039"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f040"),KFResUtil.getResofR(this).getDrawable("zaltetro_f041"),KFResUtil.getResofR(this).getDrawable("zaltetro_f042"),KFResUtil.getResofR(this).getDrawable("zaltetro_f043"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f044"),KFResUtil.getResofR(this).getDrawable("zaltetro_f045"),KFResUtil.getResofR(this).getDrawable("zaltetro_f046"),KFResUtil.getResofR(this).getDrawable("zaltetro_f047")
			};           
        faceResIds3 = new int[] {
				KFResUtil.getResofR(this).getDrawable("zaltetro_f048"),KFResUtil.getResofR(this).getDrawable("zaltetro_f049"),KFResUtil.getResofR(this).getDrawable("zaltetro_f050"),KFResUtil.getResofR(this).getDrawable("zaltetro_f051"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f052"),KFResUtil.getResofR(this).getDrawable("zaltetro_f053"),KFResUtil.getResofR(this).getDrawable("zaltetro_f054"),KFResUtil.getResofR(this).getDrawable("zaltetro_f055"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f056"),KFResUtil.getResofR(this).getDrawable("zaltetro_f057"),KFResUtil.getResofR(this).getDrawable("zaltetro_f058"),KFResUtil.getResofR(this).getDrawable("zaltetro_f059"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f060"),KFResUtil.getResofR(this).getDrawable("zaltetro_f061"),KFResUtil.getResofR(this).getDrawable("zaltetro_f062"),KFResUtil.getResofR(this).getDrawable("zaltetro_f063"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f064"),KFResUtil.getResofR(this).getDrawable("zaltetro_f065"),KFResUtil.getResofR(this).getDrawable("zaltetro_f066"),KFResUtil.getResofR(this).getDrawable("zaltetro_f067"),
				KFResUtil.getResofR(this).getDrawable("zaltetro_f068"),KFResUtil.getResofR(this).getDrawable("zaltetro_f069"),KFResUtil.getResofR(this).getDrawable("zaltetro_f070"),KFResUtil.getResofR(this).getDrawable("zaltetro_f071")
			};
        // The name arrays come from KFExpressions; a tap reads the name at the tapped position, so
        // each name array needs at least as many entries as its icon array.
        faceIcons1=faceResIds1;
        faceNames1 = KFExpressions.expressionImgNames;
        faceIcons2=faceResIds2;
        faceNames2 = KFExpressions.expressionImgNames1;
        faceIcons3=faceResIds3;
        faceNames3 = KFExpressions.expressionImgNames2;
        
        // Must be looked up before setupFacePages, which sets this pager's adapter and page
        // listener.
        viewPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("viewpager"));
        
        setupFacePages();
    }

    /**
     * Re-reads the intent type. The recorder is reset when the new intent is in intent mode, or
     * when the mode differs from before, for example a plain intent after an audio/amr one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean wasIntentMode = intentMode;
        handleIntent(intent);
        if (intentMode || wasIntentMode != intentMode) {
            recorder.reset();
        }
    }

    /**
     * Reached only from onNewIntent. A type of audio/amr turns intentMode on and no type leaves it
     * off; any other type cancels and finishes the activity without reading the size extra. A
     * missing size extra leaves maxFileSize at -1, which the rest of the class treats as no limit.
     */
    private void handleIntent(Intent intent) {
        mimeType = "audio/amr";
        intentMode = false;
        if (intent != null) {
            String t = intent.getType();
            if ("audio/amr".equals(t)) {
                mimeType = t;
                intentMode = true;
            } else if (t != null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            final String EXTRA_MAX_BYTES = "android.provider.MediaStore.extra.MAX_BYTES";
            maxFileSize = intent.getLongExtra(EXTRA_MAX_BYTES, -1);
        }

        // Every path that does not finish the activity leaves mimeType at audio/amr.
        mimeType = "audio/amr";
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/*
	 * Called when we're asked to save our state.
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when the recorder holds no sample; onCreate then finds no
        // recorder_state bundle and keeps its defaults.
        if (recorder.sampleLength() == 0) {
            return;
        }

        Bundle recorderState = new Bundle();

        // The recorder's own state is stored only when it is not in state 1; the interruption flag
        // and size limit are stored in either case.
        if (recorder.state() != 1) {
            recorder.saveState(recorderState);
        }

        recorderState.putBoolean("sample_interrupted", sampleInterrupted);
        recorderState.putLong("max_file_size", maxFileSize);

        outState.putBundle("recorder_state", recorderState);
    }

    /**
     * Broadcasts a pause command on the music-service command action, so players that listen for
     * it stop playback before the recording starts.
     */
    private void pauseMusicPlayback() {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }

    /**
     * Called from startVoiceRecording on a press. When external storage is not mounted or the time
     * calculator reports no space, it records nothing, sets sampleInterrupted, keeps the message
     * in errorMessage and shows it as a toast. Otherwise it pauses music and starts an AMR
     * recording named fileName with the .amr extension.
     */
    private void startRecording(String fileName) {

        timeCalculator.reset();

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_insert_sd_card"));
            KFMainService.displayToast(errorMessage, null, false);
        } else if (!timeCalculator.diskSpaceAvailable()) {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_storage_is_full"));
            KFMainService.displayToast(errorMessage, null, false);
        } else {
            pauseMusicPlayback();

            // Fixed at false, so the chosen format is always AMR narrow-band.
            boolean highQuality = false;
            int outputFileFormat;

            if ("audio/amr".equals(mimeType)) {
                   // Same bit-rate value onResume applies; the time calculator uses it to estimate
                   // how much recording time is left.
                   timeCalculator.setBitRate(16384);
                   outputFileFormat = highQuality ? MediaRecorder.OutputFormat.AMR_WB
                           : MediaRecorder.OutputFormat.AMR_NB;
            } else {
                throw new IllegalArgumentException(
                        "Invalid output file type requested");
            }

            recorder.startRecording(outputFileFormat, fileName, ".amr", highQuality,
                    maxFileSize);

            // Only a byte limit other than -1 is handed to the calculator, together with the
            // recorder's current sample file.
            if (maxFileSize != -1) {
                timeCalculator.setFileSizeLimit(recorder.sampleFile(),
                        maxFileSize);
            }
        }
    }
    
    /**
     * Builds three GridView pages of emoji and gives them to the ViewPager through a PagerAdapter
     * that only adds and removes these prebuilt grids, so each page is created once and reused.
     */
    private void setupFacePages() {
    	//新建一个View用来显示表情条
        LayoutInflater facePagesInflater = LayoutInflater.from(this);
        //将要依次滑动显示表情的Gridview对象添加到此ArrayList中
        pageViews = new ArrayList<GridView>();
        // 中间添加表情页的视图
        faceGrid1 = (GridView) facePagesInflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid1"), null);
        
        //表情载入第一页
        List<Map<String, Object>> eface1 = new ArrayList<Map<String, Object>>();
        // Uses a fixed count of 24, unlike bindFaceGrid, which follows the array length;
        // faceIcons1 holds exactly 24 ids.
        for (int i = 0; i < 24; i++) {
                Map<String, Object> listItem = new HashMap<String, Object>();
                listItem.put("image", faceIcons1[i]);
                eface1.add(listItem);
        }
        
        //把页填充到gridview
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, eface1, KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"),
                new String[] { "image" }, new int[] { KFResUtil.getResofR(this).getId("image") });

        // The SimpleAdapter binds each map's "image" value to the image view in the
        // single-expression layout, the same binding bindFaceGrid uses.
        faceGrid1.setAdapter(simpleAdapter);
        
        faceGrid1.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// A tap inserts the emoji at the end of the input. The text from faceToCN for the
				// name at the same position is covered by an ImageSpan over its full length, so
				// the box shows the picture while its text keeps the code that sendMessage later
				// reads.
				try {
                    Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
                            faceIcons1[position])).getBitmap();
                    
                    int Y = 40;
                    int X = 40;
                    
                    // Scaled to 40 by 40 pixels whatever the drawable's size, so every inserted
                    // emoji has the same size in the text.
                    bitmap = Bitmap.createScaledBitmap(bitmap, X, Y, true);
                    ImageSpan imageSpan = new ImageSpan(KFChatActivity.this, bitmap);   
                    
                    String text=KFExpressionUtil.faceToCN(faceNames1[position]);
                    
                    SpannableString spannableString = new SpannableString(text);
                    
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the emoji
                    // out of the image span.
                    spannableString.setSpan(imageSpan, 0, text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
					messageInput.append(spannableString);   
                    
                 } catch (Exception e) {
                    // Any failure, such as a drawable that is not a BitmapDrawable, is printed and
                    // the tap inserts nothing, because append comes after every step that can
                    // throw.
                    e.printStackTrace();
                 }
			}
        	
        });
        
        //表情
        faceGrid2 = (GridView) facePagesInflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid2"), null);
        faceGrid3 = (GridView) facePagesInflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid3"), null);
        bindFaceGrid(faceGrid2, faceIcons2, faceNames2);
        bindFaceGrid(faceGrid3, faceIcons3, faceNames3);
        
        // Insertion order is page order: indexes 0, 1 and 2 match the three page dots in
        // GuidePageChangeListener.
        pageViews.add(faceGrid1);
        pageViews.add(faceGrid2);
        pageViews.add(faceGrid3);
        
        //填充ViewPager的数据适配器
		PagerAdapter facePagerAdapter = new PagerAdapter() {
			// Removes the grid from the pager without discarding it, so instantiateItem can add
			// the same object back later.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageViews.get(position));
			}
			
			@Override
			public void finishUpdate(View container) {
			}
			
			@Override
			public int getCount() {
				return pageViews.size();
			}
			
			// Adds the stored grid and returns that view as the page key; isViewFromObject then
			// matches it by reference.
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageViews.get(position));
				return pageViews.get(position);
			}
						
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == (object);
			}
			
			@Override
			public Parcelable saveState() {
				// Returning null means the adapter keeps no state of its own across a save and
				// restore.
				return null;
			}
			
			@Override
			public void startUpdate(View container) {
			}
		};
		
		
		
		// 将适配器添加该ViewPager
		viewPager.setAdapter(facePagerAdapter);
		// 监听ViewPager的变化，使其最下方的页切换与其上方滑动的表情显示相对应
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * Same page setup and tap handling as the first page, but the item count follows icons.length,
     * and the click listener reads the icons and names arrays it captures as finals.
     */
    private void bindFaceGrid(GridView grid, final int[] icons, final String[] names) {
        List<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < icons.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("image", icons[i]);
            faces.add(listItem);
        }
        grid.setAdapter(new SimpleAdapter(this, faces, KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"),
                new String[] { "image" }, new int[] { KFResUtil.getResofR(this).getId("image") }));
        grid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(icons[position])).getBitmap();
                    bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
                    ImageSpan imageSpan = new ImageSpan(KFChatActivity.this, bitmap);
                    String text = KFExpressionUtil.faceToCN(names[position]);
                    SpannableString spannableString = new SpannableString(text);
                    spannableString.setSpan(imageSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageInput.append(spannableString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Keeps exactly one page dot visible for the selected page; positions outside 0 to 2 change
	 * nothing.
	 */
	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
				case 0 :
				pageDot0.setVisibility(View.VISIBLE);
				pageDot1.setVisibility(View.GONE);
				pageDot2.setVisibility(View.GONE);

				break;
				case 1 :
				pageDot1.setVisibility(View.VISIBLE);
				pageDot0.setVisibility(View.GONE);
				pageDot2.setVisibility(View.GONE);

				break;
				case 2 :
				pageDot2.setVisibility(View.VISIBLE);
				pageDot0.setVisibility(View.GONE);

				pageDot1.setVisibility(View.GONE);

				break;
			}
		}
	}
	
	
    /**
     * Dispatches by comparing the clicked view's id with ids looked up by name on each click. A
     * view whose id matches no branch, such as the mode toggle once its own listener replaces this
     * one, is ignored here.
     */
    public void onClick(View v) {
    	
        if (v.getId() == KFResUtil.getResofR(this).getId("btn_back")) {
        	finish();
		} else if (v.getId() == KFResUtil.getResofR(this).getId("btn_send")) {//发送消息
			sendMessage();
		} else if (v.getId() == KFResUtil.getResofR(this).getId("right_btn")) {//显示对话框
			showClearHistoryDialog();
		} else if (v.getId() == KFResUtil.getResofR(this).getId("type_select_normal_btn")) {//显示功能条
			// Opening the function strip hides the keyboard and swaps the toggle to its focused
			// image.
			toggleKeyboard(false);//关闭键盘
			
			typeNormalButton.setVisibility(View.GONE);
			typeFocusedButton.setVisibility(View.VISIBLE);
			extendFunsLayout.setVisibility(View.VISIBLE);
		} else if (v.getId() == KFResUtil.getResofR(this).getId("type_select_focused_btn")) {//关闭功能条
			
			// Closing the strip shows the keyboard again and also hides the emoji pager.
			toggleKeyboard(true);//显示键盘
			
			typeNormalButton.setVisibility(View.VISIBLE);
			typeFocusedButton.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			
			extendFunsLayout.setVisibility(View.GONE);
		} else if (v.getId() == KFResUtil.getResofR(this).getId("chatting_biaoqing_btn")) {
			//表情
			
			toggleKeyboard(false);//关闭键盘
			//翻页
			extendFunsLayout.setVisibility(View.GONE);
			// The emoji pager takes the strip's place. In voice mode the screen also switches back
			// to text input, because emoji are inserted into the text box.
			viewPager.setVisibility(View.VISIBLE);
			pageSelectLayout.setVisibility(View.VISIBLE);
			
			//转向txt
			
			if(voiceMode){
        		messageInput.setFocusableInTouchMode(true);
        		messageInput.requestFocus();
            	
            	voiceButton.setVisibility(View.GONE);
            	bottomLayout.setVisibility(View.VISIBLE);
            	
            	voiceMode = false;
            	
    			modeToggle.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_chatting_setmode_msg_btn"));
			}
		} else if (v.getId() == KFResUtil.getResofR(this).getId("chatting_picture_btn")) {
			
            Intent intent = new Intent(KFChatActivity.this,KFSelectPicActivity.class);
            // Request code 2 falls into the non-1 branch of onActivityResult, which uploads the
            // returned photo path.
            startActivityForResult(intent,2);//采用forResult ，发送完成后执行OnActivityResult方法
		}
    }

    @Override
    protected void onStart() {
        // Listens for received-message broadcasts while the screen is visible; onStop unregisters
        // the same receiver, so the two calls must stay paired.
        super.onStart();
        IntentFilter filter = new IntentFilter("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // broadcasts to it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        // Reloads the whole history from the database each time the screen returns, rebuilds the
        // adapter, selects the newest row and clears the peer's unread count. It then brings the
        // recorder in line with its service and registers the recorder receiver again.
        super.onResume();
        
        // getIntent returns the launching intent unless setIntent is called, and onNewIntent here
        // does not call it, so the peer name stays the first intent's value.
        username = getIntent().getStringExtra("username");
        
        chatNameView.setText(username);
        
        chatUser=username;

        messages = KFMessageHelper.getMessageHelper(getApplicationContext()).getAllMessages(username);
        
        adapter = new ChatMessageAdapter(this, messages);
    	messageList.setAdapter(adapter);
        messageList.setSelection(messageList.getCount() - 1);
        
        //清空计数
		KFConversationHelper.getConversationHelper(this).clearCount(chatUser);

        String requestedType = "audio/amr";
        if (paused && !TextUtils.equals(requestedType, mimeType)) {
            recorder.reset();
            mimeType = requestedType;
        }
        paused = false;

        // If the recorder cannot match the service's state, it starts over from a reset.
        if (!recorder.syncStateWithService()) {
            recorder.reset();
        }

        // In state 1 a sample whose file name lacks .amr is dropped; in any other state a sample
        // whose file no longer exists is dropped, so later steps never refer to a missing file.
        if (recorder.state() == 1) {
            if (!recorder.sampleFile().getName().endsWith(".amr")) {
                recorder.reset();
            } else if ("audio/amr".equals(mimeType)) {
                timeCalculator.setBitRate(16384);
            }
        } else {
            File sampleFile = recorder.sampleFile();
            if (sampleFile != null && !sampleFile.exists()) {
                recorder.reset();
            }
        }
        // a recording goes on while paused; its level updates, stopped in onPause, go on with it
        if (recorder.state() == 1) {
            handler.postDelayed(amplitudeUpdater, 300);
        }

        // Registered here and unregistered in onPause; the recorder service reports through this
        // action.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.android.soundrecorder.broadcast");
        registerReceiver(recorderReceiver, iFilter);
        // While the service still reports recording, it is sent action_type 4; onPause sends
        // action_type 3 under the same condition.
        if (KFRecorderService.isRecording()) {
            Intent i = new Intent(this, KFRecorderService.class);
            i.putExtra("action_type", 4);
            startService(i);
        }
    }

    @Override
    protected void onPause() {
        // The recorder is stopped and its notification cancelled unless it is in state 1 with
        // intent mode off and no size limit; in that one case it is left running while the screen
        // is away.
        if ((recorder.state() != 1) || intentMode
                || maxFileSize != -1) {
            
            recorder.stop();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(62343234);
        }
        if (recorderReceiver != null) {
            unregisterReceiver(recorderReceiver);
        }
        // The amplitude poller stops with the pause; onResume posts it again when the recorder is
        // in state 1.
        handler.removeCallbacks(amplitudeUpdater);

        // Read by onResume, together with the requested type, to decide whether the recorder must
        // be reset.
        paused = true;
        
        if (KFRecorderService.isRecording()) {
            Intent i = new Intent(this, KFRecorderService.class);
            i.putExtra("action_type", 3);
            startService(i);
        }
        super.onPause();
    }

    /**
     * Balances the registration in onStart; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    protected void onStop() {
        super.onStop();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // The media receiver from onCreate is removed and the field nulled. The notification sound
        // is released after messageReceiver has normally been unregistered in onStop, so no
        // broadcast starts the released player.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        newMessageSound.release();
        super.onDestroy();
    }
	
    /**
     * On confirmation, deletes every stored message for chatUser and empties the in-memory list;
     * cancelling changes nothing.
     */
    protected void showClearHistoryDialog(){
    	new AlertDialog.Builder(KFChatActivity.this)
		.setMessage("确认清空聊天记录")
		.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
        			KFMessageHelper.getMessageHelper(getApplicationContext()).deleteMessages(chatUser);
        			
        			messages.clear();
        			adapter.notifyDataSetChanged();
				}
		})
		.setNegativeButton("取消", null).create().show();
    }

    /**
     * Sends the input text when it is not empty. The network copy and the conversation preview use
     * faceToCN's converted form, while the message table and the on-screen entity keep the raw
     * input text. The new row is appended in memory rather than reloaded, then the input is
     * cleared and the list scrolled to the end.
     */
    protected void sendMessage(){
    	String message = messageInput.getText().toString();//就是纯文字
		// Only the empty string is skipped; text made only of spaces is still sent.
		if (!"".equals(message)) {
			
			//转换表情为本地存储格式
			String messageCvsLocalFace=KFExpressionUtil.faceToCN(message);
			
			KFTools.send(messageCvsLocalFace, username, "chat", this);
			
			//消息缓存,最原始的，未转换的
			message=messageInput.getText().toString();				
			
			
			//聊天记录缓存
			KFConversationHelper.getConversationHelper(this).addOrUpdate(chatUser, messageCvsLocalFace, "chat");
			// The 1 passed here matches setSend(1) on the entity below; received messages use
			// setSend(0) in messageReceiver.
			KFMessageHelper.getMessageHelper(getApplicationContext()).addMessage(chatUser, message, 1);
			
			KFChatEntity myMessage = new KFChatEntity();
			myMessage.setDate(KFUtils.getDate());
			myMessage.setSend(1);
			
			myMessage.setText(message);
			
			messages.add(myMessage);
			adapter.notifyDataSetChanged();

			// 清空
			messageInput.setText("");
			messageList.setSelection(messageList.getCount() - 1);
						
		}
    }
    
    /**
     * Handles each received-message broadcast. A chat-type message from the open peer is appended
     * as incoming, and one whose raw from equals the logged-in username is appended as outgoing.
     * Anything else is not shown here; it only triggers vibration and sound, subject to the
     * settings.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		

		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			
	        // Smack's parseName keeps the name part of the address, before the @, so it can be
	        // compared with chatUser.
	        String fromName=StringUtils.parseName(from);				
			
			String body = intent.getStringExtra("body");
			String type = intent.getStringExtra("type");
			if(chatUser.equals(fromName) && type.equals("chat")){
				KFChatEntity entity = new KFChatEntity();//每一个entity存储一个消息，包括发送和接收的
				entity.setDate(KFUtils.getDate());
				entity.setName(fromName);
				entity.setSend(0);
				entity.setText(body);

				messages.add(entity);
				adapter.notifyDataSetChanged();
				messageList.setSelection(messageList.getCount() - 1);
			}else if(from.equals(settings.getUsername())){
				KFChatEntity entity = new KFChatEntity();
				entity.setDate(KFUtils.getDate());
				entity.setSend(1);
				entity.setText(body);

				messages.add(entity);
				adapter.notifyDataSetChanged();
				messageList.setSelection(messageList.getCount() - 1);
			}else{
				// Vibration is on unless the setting turns it off. The pattern waits 100 ms,
				// vibrates for 400 ms, and the -1 means it does not repeat.
				if (settings.getBoolean("new_message_vibrate", true)){
					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					long[] pattern = { 100, 400 };
					vibrator.vibrate(pattern, -1);
				}
				
				if (settings.getBoolean("new_message_voice", true)){
					Calendar calendar = Calendar.getInstance();
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					
					// Quiet hours default to 23:30 to 7:30.
					int start_h = settings.getInt("quiet_time_start_hour", 23);
					int start_m = settings.getInt("quiet_time_start_minute", 30); 
					int stop_h = settings.getInt("quiet_time_stop_hour", 7);
					int stop_m = settings.getInt("quiet_time_stop_minute", 30);
					
					// 免打扰时段之外才播放提示音
					if((hour < start_h && hour > stop_h)||
							(hour == start_h && minute < start_m)||
							(hour == stop_h && minute > stop_m)){
						newMessageSound.start();
					}
				}
			}
		}
	};
    

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		if(voiceMode){
			
			System.out.println("1");
			
			//录音按钮的位置
			int[] voiceButtonLocation=new int[2];
			// Window positions of the talk button and delete area are read again on each event, so
			// they follow the current layout.
			voiceButton.getLocationInWindow(voiceButtonLocation);
			int voiceButtonY=voiceButtonLocation[1];
			int voiceButtonX=voiceButtonLocation[0];
			
			int deleteRelTop[] = new int[2];
			deleteLayout.getLocationInWindow(deleteRelTop);
			int deleteRelTopY = deleteRelTop[1];
			int deleteRelTopX = deleteRelTop[0];
			
			//按下：只有按下时按钮屏幕坐标在(voiceButtonX,voiceButtonY)之下时才有效
			if(event.getAction() == MotionEvent.ACTION_DOWN && recordState==1){
				// A press counts only below and to the right of the button's top-left corner. For
				// example, with the button at (0, 1700), a press at y 1750 starts recording and
				// one at y 1600 does nothing.
				if(event.getY()>voiceButtonY && event.getX()>voiceButtonX){
					
					voiceButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_btn_pressed"));

					//按下后，显示振幅窗口
					popupView.setVisibility(View.VISIBLE);
					loadingHint.setVisibility(View.VISIBLE);
					recordingHint.setVisibility(View.GONE);
					tooShortHint.setVisibility(View.GONE);

					// After 300 ms the loading hint turns into the recording hint, unless a
					// too-short release has happened in the meantime.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!tooShort) {
								loadingHint.setVisibility(View.GONE);
								recordingHint.setVisibility(View.VISIBLE);
							}
						}
					}, 300);

					//按下后，显示回音幅度窗口
					popupImage.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.GONE);
					// The start time uses elapsedRealtime, which changes to the wall clock cannot
					// shift.
					recordStartTime=SystemClock.elapsedRealtime();
					
					// Own username, peer and start time make each clip's name distinct, for
					// example me_to_peer_523100.
					voiceFileName = settings.getUsername() + "_to_" + chatUser + "_" + recordStartTime;
					startVoiceRecording(voiceFileName);
					
					//设置状态
					recordState = 2;

				}
			}//录音中释放			
			else if(event.getAction() == MotionEvent.ACTION_UP && recordState==2){
				voiceButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_btn_nor"));
				
				// A release inside the delete area's current window bounds cancels: the clip is
				// stopped and its file removed without sending.
				if(event.getY()>=deleteRelTopY  && event.getY()<=(deleteRelTopY+deleteLayout.getHeight()) 
						&& event.getX()>=deleteRelTopX  && event.getX()<=(deleteRelTopX+deleteLayout.getWidth())){
					//删除录音
					popupView.setVisibility(View.GONE);
					popupImage.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.GONE);
					
					//停止录音
					stopVoiceRecording();
					
					recordState = 1;

					//释放资源
					File recordedFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
					if(recordedFile.exists())
						recordedFile.delete();

				}else{
					//关闭录音，发送并保存记录 
					
					recordingHint.setVisibility(View.GONE);
		            
		            //关闭录音
		            stopVoiceRecording();

					// The end time is read after stopping, so the time the stop takes counts
					// toward the length.
					recordEndTime=SystemClock.elapsedRealtime();
					
					recordState = 1;

					int TVLength;
					
					// Integer division truncates to whole seconds. 900 ms gives 0 and is rejected,
					// 1999 ms gives 1 and is sent as "1", and anything from 101000 ms up gives
					// more than 100 and is rejected as too long.
					TVLength = (int) ((recordEndTime-recordStartTime)/1000);
					
					if(TVLength<1)
					{
						//过短提示，并取消发送
			        	tooShort = true;
			        	loadingHint.setVisibility(View.GONE);
			        	recordingHint.setVisibility(View.GONE);
						tooShortHint.setVisibility(View.VISIBLE);
						
			        	// The too-short hint and popup stay for 500 ms; clearing tooShort there
			        	// lets the next press's delayed hint swap run normally.
			        	handler.postDelayed(new Runnable() {
			        		@Override
			        		public void run() {
			        			tooShortHint.setVisibility(View.GONE);
								popupView.setVisibility(View.GONE);
			        			tooShort = false;
			        		}
			        	}, 500);

						//删除本地录音文件
						File recordedFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
						if(recordedFile.exists())
							recordedFile.delete();
						
						// Returning false here skips the shared hint update at the end of the
						// method for this release.
						return false;
					}else if(TVLength>100){
						//语音过长
						KFSLog.d("voice too long");
			        	loadingHint.setVisibility(View.GONE);
			        	recordingHint.setVisibility(View.GONE);
						tooLongHint.setVisibility(View.VISIBLE);
						
			        	// Same 500 ms hint as the too-short case, but tooShort is left alone
			        	// because the press's 300 ms swap ran long before.
			        	handler.postDelayed(new Runnable() {
			        		@Override
			        		public void run() {
			        			tooLongHint.setVisibility(View.GONE);
								popupView.setVisibility(View.GONE);
			        		}
			        	}, 500);

						//删除本地录音文件
						File recordedFile = new File(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
						if(recordedFile.exists())
							recordedFile.delete();
						
			        	return false;
					}
					
					popupView.setVisibility(View.GONE);
					
					// 发送语音信息
					KFNetworkUtils networkUtils = new KFNetworkUtils();
					// The upload task gets the sender, the peer, the length in whole seconds as
					// text, the file name and the chat type, and reads the file from the same
					// voice path the cancel branches delete.
					UploadFileTask uploadFileTask = networkUtils.new UploadFileTask(KFChatActivity.this,settings.getUsername(),username, String.valueOf(TVLength),voiceFileName + ".amr", "chat");
					uploadFileTask.execute(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
				   
				} 
			}
			
			
			   // Runs for every event in voice mode, including moves during a recording. Above the
			   // talk button's top, the delete area replaces the level image and gets its focused
			   // background and cancel animations while the touch is inside it. At or below that
			   // top, the level image returns and the delete area is hidden.
			   if (event.getY() < voiceButtonY) {
                   // 手势按下的位置不在语音录制按钮的范围内,滑动时上下左右晃动
                   Animation mLitteAnimation = AnimationUtils.loadAnimation(
                		   KFChatActivity.this, KFResUtil.getResofR(KFChatActivity.this).getAnim("zaltetro_cancel_rc"));
                   Animation mBigAnimation = AnimationUtils.loadAnimation(
                		   KFChatActivity.this, KFResUtil.getResofR(KFChatActivity.this).getAnim("zaltetro_cancel_rc2"));
                   popupImage.setVisibility(View.GONE);
                   deleteLayout.setVisibility(View.VISIBLE);
                   deleteLayout.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_cancel_bg"));
                   
                   if(event.getY()>=deleteRelTopY  && event.getY()<=(deleteRelTopY+deleteLayout.getHeight()) 
   						&& event.getX()>=deleteRelTopX  && event.getX()<=(deleteRelTopX+deleteLayout.getWidth())){
                	  
                	   deleteLayout.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_voice_rcd_cancel_bg_focused"));
                	   scPopupImage.startAnimation(mLitteAnimation);
                	   scPopupImage.startAnimation(mBigAnimation);
                   }
                   
               } else {
                   // 手势滑动的位置在语音录制按钮的范围内
                   popupImage.setVisibility(View.VISIBLE);
    			   deleteLayout.setVisibility(View.GONE);
                   deleteLayout.setBackgroundResource(0);
               }
		}

        return super.onTouchEvent(event);
    }

    /**
     * Starts recording under the voiceFileName field, which the only caller has just set to the
     * same value as the parameter, and starts amplitude polling 300 ms later.
     */
    private void startVoiceRecording(String voiceFileName) {
    	
    	KFSLog.d(voiceFileName);

    	startRecording(this.voiceFileName);
        handler.postDelayed(amplitudeUpdater, 300);
        
    }
    
    /**
     * Removes the pollers before stopping, so no queued amplitude read runs after the stop. It
     * then resets the recorder for the next clip and shows the lowest level image.
     */
    final void stopVoiceRecording() {
    	
    	 handler.removeCallbacks(timerRunnable);//移除指定任务，但未开始前有用
         handler.removeCallbacks(amplitudeUpdater);
         
         //终止录音线程
         recorder.stop();
         //发送前让service 重置
         recorder.reset();
                 
         volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp1"));
         
    }

    /**
     * The cast truncates toward zero, and levels 0 to 6 map to amp1 to amp7. For example, 3.8
     * becomes 3 and shows amp4, while 9, or -1.2 truncated to -1, falls to the default and shows
     * amp7.
     */
    private void updateVolumeIcon(double amplitude) {
        switch ((int)amplitude) {
            case 0:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp1"));
                break;
            case 1:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp2"));
                break;
            case 2:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp3"));
                break;
            case 3:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp4"));
                break;
            case 4:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp5"));
                break;
            case 5:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp6"));
                break;
            case 6:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp7"));
                break;
            default:
                volumeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_amp7"));
                break;
        }
    }

    public void onCompletion(MediaPlayer player) {
    }
    
	public void onError(int error) {

	}

    public void onStateChanged(int state) {
    }

    
    /**
     * true calls toggleSoftInput, which flips the keyboard's state, so it hides a keyboard that is
     * already shown. false hides it using the decor view's window token, which works whichever
     * view has focus.
     */
    private void toggleKeyboard(boolean state){
    	InputMethodManager imm =  
    	(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    	if(state){//开启
    		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    	}else{
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
				     .getWindowToken(), 0);
    	}

    }
    
    /**
     * Request code 1 expects either RESULT_OK, whose "result" string is copied into the input, or
     * result code 1 (RESULT_FIRST_USER), which asks about clearing the history. Every other
     * request code, including the picture picker's 2, needs RESULT_OK and uploads the image at the
     * photo_path extra.
     */
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {//返回数据
		 if(requestCode == 1){
			  switch(resultCode) {
			         case RESULT_OK:
			                Bundle b = data.getExtras();
			                String str = b.getString("result");
			                messageInput.setText(str);
			                break;
			            case 1:
			                new AlertDialog.Builder(KFChatActivity.this)
			        		.setMessage("确认清空聊天记录?")
			        		.setPositiveButton("确定",
			        			new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog,
			        						int which) {
			                			KFMessageHelper.getMessageHelper(getApplicationContext()).deleteMessages(chatUser);
			                			
			                			messages.clear();
			                			adapter.notifyDataSetChanged();
			        				}
			        		})
			        		.setNegativeButton("取消", null).create().show();
			                
			                break;
			            default:
			                break;
			            }
		  
		  }else{
			  
             if(resultCode!=RESULT_OK) return; //不同的返回值，返回值的进行不同的处理
			  
			  // The picker must return a photo_path extra; it is kept in photoPath and passed to
			  // UploadImageTask along with the sender, the peer and the chat type.
			  photoPath = data.getExtras().getString("photo_path");
			  
	          KFNetworkUtils networkUtils = new KFNetworkUtils();
	          UploadImageTask uploadTask = networkUtils.new UploadImageTask(this,settings.getUsername(),username, "chat");
	          uploadTask.execute(photoPath);
		  }
	}
		 
		 
		 
	/**
	 * The null check keeps a second call from registering another receiver. Each eject, unmount or
	 * mount broadcast clears sampleInterrupted and resets the recorder.
	 */
	private void registerMediaReceiver() {
	    	
		if(null != mediaReceiver){
			return;
		}
			
		mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sampleInterrupted = false;
                recorder.reset();
            }
        };
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme matches only
        // intents that have no data, so this scheme is what lets them through.
        iFilter.addDataScheme("file");
        BroadcastReceiver mediaUnmountReceiver = mediaReceiver;
        registerReceiver(mediaUnmountReceiver, iFilter);
    }


}
