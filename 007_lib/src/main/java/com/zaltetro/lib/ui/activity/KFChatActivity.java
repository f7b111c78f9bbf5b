/*
 * Runs a one-to-one chat screen: it loads the stored history for the peer named in the launching
 * intent, shows it in a list, and adds rows as the user sends text or as broadcasts report
 * incoming or uploaded messages. Text goes out through KFTools.send and is saved through the
 * message and conversation helpers. Voice notes are recorded while the record button is held,
 * timed on release, and handed to an upload task. Images from the gallery or camera go to an image
 * upload task, and a three-page emoji pager inserts expression text at the cursor. Receivers are
 * paired with lifecycle calls: messages in onStart/onStop, recorder broadcasts in
 * onResume/onPause, and media mount events in onCreate/onDestroy.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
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

import com.zaltetro.lib.db.KFConversationHelper;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.DebugLogger;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.service.VoiceHelper;
import com.zaltetro.lib.soundrecorder.Recorder;
import com.zaltetro.lib.soundrecorder.Recorder.OnStateChangedListener;
import com.zaltetro.lib.soundrecorder.RecorderService;
import com.zaltetro.lib.soundrecorder.RemainingTimeCalculator;
import com.zaltetro.lib.ui.chat.ChatAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFExpressions;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFMediaUtils;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KFChatActivity extends Activity implements
        MediaPlayer.OnCompletionListener, OnClickListener,
        OnStateChangedListener {
    /**
     * Simple class name used as the tag for the Log calls in the lifecycle methods and the picture
     * branch.
     */
    static final String TAG = KFChatActivity.class.getSimpleName();
    /**
     * Created with the activity on the main thread, so every posted Runnable (volume polling, the
     * 300 ms checks, the 500 ms hint dismissals) runs on the UI thread and may touch views
     * directly.
     */
    Handler handler = new Handler();

    private Button sendButton, backButton;
    private ImageButton rightButton; // 清空聊天记录 按钮
    private TextView chatNameView; // 聊天对象
    EditText inputEditText; // 发送消息输入框
    ListView messageListView;
    ChatAdapter adapter;
    /**
     * Raw list of KFChatEntity rows shared with the ChatAdapter. It is replaced from the database
     * on every onResume and then appended to by sendMessage and messageReceiver, each append
     * followed by notifyDataSetChanged so the adapter sees the same list.
     */
    List messages;

	/**
	 * Hold-to-talk button, visible only in voice mode; its touch listener drives the whole press,
	 * record and release cycle.
	 */
	TextView recordButton;

	RelativeLayout bottomLayout;

	/**
	 * Hint panels inside popupView: loadingHint shows on press, recordingHint replaces it 300 ms
	 * later if recording is still active, and tooShortHint or tooLongHint appears on release for
	 * 500 ms.
	 */
	LinearLayout loadingHint;
	LinearLayout recordingHint;
	LinearLayout tooShortHint;
	LinearLayout tooLongHint;

	private ImageView popupImage;
	private ImageView cancelImage;
	private VoiceHelper voiceHelper;
	View popupView; //录音提示
	/**
	 * Cancel target. Releasing the finger inside its window-relative bounds discards the recording
	 * instead of uploading it, and moving above the record button makes it visible.
	 */
	private LinearLayout deleteLayout;

	ImageView popUpButton; // 录音与文字切换的按钮
	private ImageView volumeImage;
	/**
	 * True while the record button replaces the text input row; set by popUpButton and cleared by
	 * popUpButton again or by the emoji button.
	 */
	boolean voiceMode = false;

	/**
	 * 1 means idle and 2 means a recording started by a press is in progress. ACTION_DOWN only
	 * starts a take when it is 1 and ACTION_UP only finishes one when it is 2, which keeps a held
	 * press from starting twice.
	 */
	private int recordState = 1; // 录音状态
	/**
	 * Base name without extension, built from sender, peer and start time. The recorder output,
	 * both delete paths and the upload all append ".amr" to this same value, so it must not change
	 * between press and release.
	 */
	private String voiceFileName;
	private long recordStartTime; // 开始录音时间
    private long recordEndTime; // 录音结束时间

	/**
	 * Set on release when the hold lasts under 10 ms (too short) or 1010 ms and more (too long). A
	 * 500 ms callback and stopRecordRunnable both clear them, and while set they make
	 * stopRecordRunnable skip its stop call.
	 */
	boolean tooShort = false; // 录音时间太少
    boolean tooLong = false; // 录音时间过长

	private ImageView typeSelectNormalButton; // IM窗口底部默认显示“键盘图标”
	private ImageView typeSelectFocusedButton; // 点击“键盘”图标显示该按钮
	// 定位
	private ImageView locationButton; // 定位按钮，默认不显示

    // 表情
    private ImageView emojiButton; // 表情图标按钮

    // 图片
    private ImageView pictureButton; // 图片按钮

    ViewPager emojiPager;
    /**
     * Holds the three emoji GridViews in page order; the PagerAdapter indexes into it by pager
     * position.
     */
    ArrayList pageViews;

    /**
     * Each images/names pair forms one emoji page: cell i shows drawable i, and a tap on cell i
     * inserts the text converted from name i, so the two arrays must line up by index.
     */
    int[] faceImages1;
    String[] faceNames1;

    int[] faceImages2;
    String[] faceNames2;

    int[] faceImages3;
    String[] faceNames3;

    /**
     * Extra-functions bar below the input. The normal type button shows it; voice mode, the emoji
     * button and the focused type button hide it.
     */
    public LinearLayout extendFunsLayout;

    /**
     * Dots marking the current emoji page. They start hidden in onCreate and are switched by
     * GuidePageChangeListener, which looks them up again by id name.
     */
    ImageView pageIndicator0;
    ImageView pageIndicator1;
    ImageView pageIndicator2;

    private GridView faceGrid1;
    GridView faceGrid2;
    GridView faceGrid3;

    private LinearLayout pageIndicatorLayout;
    /**
     * Copy of username set in onResume; used to name voice files, filter incoming broadcasts and
     * key the conversation and message tables.
     */
    String chatUsername;

    Vibrator vibrator;
    /**
     * Path of the image chosen or captured in onActivityResult, passed to the image upload task at
     * the end of that method.
     */
    String imagePath;

    // intent传递参数 //
    private String username;

    /**
     * Resource ids resolved by name in onCreate, 24 per page. initEmojiPager and bindFaceGrid read
     * exactly 24 entries from each array.
     */
    public int[] faceDrawables1;
    public int[] faceDrawables2;
    public int[] faceDrawables3;

    /**
     * Supplies the local user name used as sender in voice file names and in both upload tasks.
     */
    KFSettingsManager settingsManager;

    /*-----------------------------------------------------------------------------------
     * 录音模块
     */
    MediaPlayer mediaPlayer;
    /**
     * startRecording accepts only "audio/amr" and throws for any other value. parseIntent and
     * onResume put it back to this value.
     */
    private String audioType = "audio/amr";
    /**
     * Set in onPause and cleared in onResume, so onResume can tell a return from pause and reset
     * the recorder if the audio type changed meanwhile.
     */
    private boolean wasPaused = false;
    /**
     * Recorder for voice notes. It is stopped and reset after each take, stopped in onPause under
     * the conditions there, and stopped and reset on media mount changes.
     */
    Recorder recorder;
    private RecorderReceiver recorderReceiver;
    /**
     * Set when startRecording refuses to start for lack of mounted storage or free space; saved
     * and restored with the recorder state bundle.
     */
    boolean sampleInterrupted = false;
    /**
     * True only after parseIntent sees an intent whose type is audio/amr.
     */
    private boolean amrMode = false;
    /**
     * Last storage error text shown as a toast by startRecording; cleared by the media receiver.
     */
    private String errorMessage = null;
    /**
     * -1 means no size cap; otherwise it is the byte limit read from
     * MediaStore.Audio.Media.EXTRA_MAX_BYTES and handed to both the recorder and the time
     * calculator.
     */
    private long maxFileSize = -1;
    /**
     * Checks free disk space before each take and carries the bit rate and file-size limit used
     * for that check.
     */
    private RemainingTimeCalculator timeCalculator;
    /**
     * Null until registerMediaReceiver runs and null again after onDestroy unregisters it; the
     * null check there keeps at most one instance registered.
     */
    private BroadcastReceiver mediaReceiver = null;

    // 录音按钮音量动画显示
    private Runnable volumeRunnable = new Runnable() {
        // Updates the volume icon and reposts itself every 200 ms while the recorder is non-null
        // and reports a sample length above zero. Once that test fails the loop ends on its own,
        // and stopRecording also removes it from the handler.
        @Override
        public void run() {
            if (recorder != null && recorder.sampleLength() > 0) {
                updateVolumeIcon(recorder.getMaxAmplitude());
                handler.postDelayed(this, 200);
            }
        }
    };

    // 开始录音300ms后执行
    Runnable stopRecordRunnable = new Runnable() {
        // Posted 300 ms after each start by beginRecording. If a too-short or too-long flag is
        // still set it clears the flag, keeps voice mode and marks the state idle; otherwise it
        // stops recording only when recordState is not 2. stopRecording removes this callback, so
        // a release before 300 ms cancels it.
        @Override
        public void run() {
            if (tooShort) { // 录音过短
                tooShort = false;
                voiceMode = true;
                recordState = 1;
            } else if (tooLong) { // 录音过长
                tooLong = false;
                voiceMode = true;
                recordState = 1;
            } else if (recordState != 2) { // 仍在录音时不停止
                stopRecording();
                recordState = 1; //录音结束
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and every view id below are resolved by name through KFResUtil, so a renamed
		// resource is not caught by the compiler and only shows up when the lookup runs.
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_chat_activity"));

		settingsManager = KFSettingsManager.getSettingsManager(this);

        // The activity registers as the state listener, but its onStateChanged and onError bodies
        // are empty.
        recorder = new Recorder(this);
        recorder.setOnStateChangedListener(this);
        recorderReceiver = new RecorderReceiver();
        timeCalculator = new RemainingTimeCalculator();
        // Registered once here and unregistered in onDestroy, unlike the message and recorder
        // receivers, which follow start/stop and resume/pause.
        registerMediaReceiver();

        // Restores recorder state only if onSaveInstanceState wrote a bundle, which it does only
        // when the recorder had a non-empty sample.
        if (savedInstanceState != null) {
            Bundle recorderState = savedInstanceState.getBundle(RECORDER_STATE_KEY);
            if (recorderState != null) {
                recorder.restoreState(recorderState);
                sampleInterrupted = recorderState.getBoolean(SAMPLE_INTERRUPTED_KEY, false);
                // Defaults of false and -1 match the field defaults, so a bundle lacking these
                // keys leaves behaviour unchanged.
                maxFileSize = recorderState.getLong(MAX_FILE_SIZE_KEY, -1);
            }
        }

        // 音量键控制音乐音频流
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 如果是AMR文件类型，重置录音机
        if (amrMode) {
            recorder.reset();
        }

        // 获取提示音
        mediaPlayer = MediaPlayer.create(this, KFResUtil.getResofR(this).getRaw("zaltetro_newmsg"));
        // Plays nothing by itself; the completion callback is empty and the player is released in
        // onDestroy.
        mediaPlayer.setOnCompletionListener(this);

		sendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("btn_send"));
		// The activity's own onClick handles this button and the others given "this", dispatching
		// on the view id.
		sendButton.setOnClickListener(this);

		backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("btn_back"));
		backButton.setOnClickListener(this);

		chatNameView = (TextView)findViewById(KFResUtil.getResofR(this).getId("chat_name"));

		inputEditText = (EditText) findViewById(KFResUtil.getResofR(this).getId("et_sendmessage"));

		messageListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("listview"));

		messageListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                KFSLog.d("messageListView onItemLongClick position=" + position);
                // The position is used directly as an index into messages, which holds because the
                // adapter is built over that same list.
                KFChatEntity entity = (KFChatEntity) messages.get(position);
                // Only entities whose send flag equals MSG_TYPE_TEXT have their text copied; a
                // long toast then confirms the copy.
                if (entity.isSend() == KFChatEntity.MSG_TYPE_TEXT) {
                    KFSLog.d("messageListView copy text entity.getText()="+entity.getText());
                    try {
                        // Uses the text-only ClipboardManager; setText replaces any current
                        // clipboard content.
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(entity.getText());

                        Toast.makeText(getApplicationContext(),
                                getString(KFResUtil.getResofR(getApplicationContext()).getString(
                                        "zaltetro_toast_copy_text")), Toast.LENGTH_LONG)
                                .show();
                    }
                    catch (Exception e)
                    {
                        // Any failure here is only printed, so the long press still returns
                        // normally.
                        e.printStackTrace();
                    }
                }
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});

		rightButton = (ImageButton)findViewById(KFResUtil.getResofR(this).getId("right_btn"));
		// right_btn opens the confirmation dialog that clears this conversation.
		rightButton.setOnClickListener(this);

		popUpButton = (ImageView) findViewById(KFResUtil.getResofR(this).getId("ivPopUp"));
		// This listener is replaced by the anonymous one set further down, so ivPopUp clicks are
		// handled there and not in onClick.
		popUpButton.setOnClickListener(this);

		volumeImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("volume"));

		// 录音时候的弹出提示
		popupView = findViewById(KFResUtil.getResofR(this).getId("rcChat_popup"));
		// Microphone image in the popup; it swaps with deleteLayout as the finger moves above or
		// back below the record button's top edge.
		popupImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("img1"));

		cancelImage = (ImageView) findViewById(KFResUtil
				.getResofR(this).getId("sc_img1"));
		deleteLayout = (LinearLayout) findViewById(KFResUtil
				.getResofR(this).getId("del_re"));

		recordingHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_rcding"));
		loadingHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_loading"));
		tooShortHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_tooshort"));
		tooLongHint = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("voice_rcd_hint_toolong"));

		voiceHelper = new VoiceHelper();

		recordButton = (TextView) findViewById(KFResUtil.getResofR(this).getId("btn_rcd"));
		bottomLayout = (RelativeLayout) findViewById(KFResUtil
				.getResofR(this).getId("btn_bottom"));

        typeSelectNormalButton = (ImageView) findViewById(KFResUtil
                .getResofR(this).getId("type_select_normal_btn"));
        typeSelectNormalButton.setOnClickListener(this);

        typeSelectFocusedButton = (ImageView) findViewById(KFResUtil
                .getResofR(this).getId("type_select_focused_btn"));
        typeSelectFocusedButton.setOnClickListener(this);

        // 添加表情按钮
        emojiButton = (ImageView) findViewById(KFResUtil
                .getResofR(this).getId("chatting_biaoqing_btn"));
        emojiButton.setOnClickListener(this);

        // 添加图片按钮
        pictureButton = (ImageView) findViewById(KFResUtil
                .getResofR(this).getId("chatting_picture_btn"));
        pictureButton.setOnClickListener(this);

        locationButton = (ImageView) findViewById(KFResUtil
                .getResofR(this).getId("chatting_location_btn"));
        locationButton.setOnClickListener(this);
        //默认隐藏
        locationButton.setVisibility(View.GONE);

        messageListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Toggles between text and voice input. Leaving voice mode refocuses the edit text and
		// restores the text row; entering it shows the record button, hides the text row and
		// extras bar, toggles the soft keyboard and shows the focused type button.
		popUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voiceMode) {
					// 关闭录音模式
					inputEditText.setFocusableInTouchMode(true);
					inputEditText.requestFocus();
					recordButton.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					voiceMode = false;
					popUpButton.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
							.getDrawable("chatting_setmode_msg_btn"));
				} else {
					// 开启录音模式
					recordButton.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);
					popUpButton.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
							.getDrawable("chatting_setmode_keyboard_btn"));
					voiceMode = true;
					extendFunsLayout.setVisibility(View.GONE);
					// 切换键盘
					toggleInputMethod(true);

					typeSelectNormalButton.setVisibility(View.GONE);
					typeSelectFocusedButton.setVisibility(View.VISIBLE);
                    extendFunsLayout.setVisibility(View.GONE);
				}
			}
		});

		// Runs the press-record-release cycle on the record button. Button and cancel positions
		// come from getLocationInWindow and are compared with the event coordinates. A press
		// starts only when recordState is 1, a release finishes only when it is 2, and every event
		// then updates the cancel-area visuals.
		recordButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The label is set on every touch event, including the release.
				recordButton.setText("松开结束");

				int[] location = new int[2];
				v.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				int btn_rc_Y = location[1];
				int btn_rc_X = location[0];

				int[] del_location = new int[2];
				deleteLayout.getLocationInWindow(del_location);
				int del_Y = del_location[1];
				int del_x = del_location[0];

				// Two conditions must hold: the action is a press and no take is active (state 1).
				if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) { // 当用户按下
                    if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
                        recordButton.setBackgroundResource(KFResUtil
                                .getResofR(KFChatActivity.this).getDrawable(
                                        "zaltetro_voice_rcd_btn_pressed"));
                        popupView.setVisibility(View.VISIBLE);
                        loadingHint.setVisibility(View.VISIBLE);
                        recordingHint.setVisibility(View.GONE);
                        tooShortHint.setVisibility(View.GONE);
                        // 延迟300ms显示录音界面
                        handler.postDelayed(new Runnable() {
                            // Fires 300 ms after the press. If the finger has already lifted,
                            // recordState is back to 1 and the hints are left unchanged.
                            public void run() {
                                if (recordState == 2) { //仍在录音时才显示正在录音界面
                                    loadingHint.setVisibility(View.GONE);
                                    recordingHint.setVisibility(View.VISIBLE);
                                    handler.postDelayed(volumeRunnable, 200);
                                }
                            }
                        }, 300);
                        popupImage.setVisibility(View.VISIBLE);
                        deleteLayout.setVisibility(View.GONE);
                        // The start time feeds both the file name and the duration check on
                        // release.
                        recordStartTime = System.currentTimeMillis();
                        //RT语音的文件名命名规则： from_to_timestamp
                        voiceFileName = settingsManager.getUsername()+"_to_"+chatUsername+ "_" + recordStartTime;
                        // beginRecording reads the field just assigned, starts the recorder and
                        // schedules stopRecordRunnable 300 ms out.
                        beginRecording(voiceFileName);
                        // Set after starting so the matching ACTION_UP is accepted; the 300 ms
                        // callbacks also read this value.
                        recordState = 2;
                    }
				} else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) { // 松开手势时执行发送
					System.out.println("2");
					recordButton.setBackgroundResource(KFResUtil
							.getResofR(KFChatActivity.this).getDrawable(
									"zaltetro_voice_rcd_btn_nor"));
					// Release inside the cancel layout: stop, go idle and delete the partial .amr
					// file, so nothing is uploaded.
					if (event.getY() >= del_Y && event.getY() <= del_Y
							+ deleteLayout.getHeight()
							&& event.getX() >= del_x
                            && event.getX() <= del_x+deleteLayout.getWidth())
                    {
						KFSLog.d("event.getY() >= del_Y");
						popupView.setVisibility(View.GONE);
						popupImage.setVisibility(View.VISIBLE);
						deleteLayout.setVisibility(View.GONE);
						stopRecording();
						recordState = 1;
						// Path comes from KFFileUtils.getVoiceWritePath with the same base name
						// the recorder used, plus ".amr".
						File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
						if (file.exists()) {
							file.delete();
						}
					} else {
						// Normal release: the recorder is stopped first and the end time read
						// afterwards for the duration check.
						recordingHint.setVisibility(View.GONE);
						stopRecording();
                        recordEndTime = System.currentTimeMillis();
						recordState = 1;
						// Duration in hundredths of a second by integer division. Example: start
						// 1000 and end 1650 give 65, which passes; end 1005 gives 0, too short;
						// end 2200 gives 120, above 100, too long.
						int recordTime = (int)((recordEndTime - recordStartTime) / 10);
						// Below 1 means a hold of under 10 ms.
						if (recordTime < 1) {
							tooShort = true;
							loadingHint.setVisibility(View.GONE);
							recordingHint.setVisibility(View.GONE);
							tooShortHint.setVisibility(View.VISIBLE);
							// Clears the flag and hides the too-short hint 500 ms later.
							handler.postDelayed(new Runnable() {
                                public void run() {
									tooShort = false;
									tooShortHint.setVisibility(View.GONE);
								}
							}, 500);
							File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
							if (file.exists()) {
								file.delete();
							}
                            // Returns before the upload; the short file has just been deleted.
                            return false;
						}
						else if(recordTime>100) {
							// More than 100 hundredths means 1010 ms or more; the hint and file
							// cleanup mirror the too-short case.
							KFSLog.d("voice too long");
							tooLong = true;
							loadingHint.setVisibility(View.GONE);
							recordingHint.setVisibility(View.GONE);
							tooLongHint.setVisibility(View.VISIBLE);
							handler.postDelayed(new Runnable() {
								public void run() {
									tooLong = false;
									tooLongHint.setVisibility(View.GONE);
								}
							}, 500);
							File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
							if (file.exists()) {
								file.delete();
							}
							return false;
						}
						// Reached only for durations 1 to 100; the popup closes before the upload
						// starts.
						popupView.setVisibility(View.GONE);

						// ----------------------------------------------------------------------
						// upload audio
						KFNetworkUtils networkUtils = new KFNetworkUtils();
						// The task receives sender, peer, the duration count as a string, the file
						// name with extension and the chat type, and runs on the full local path.
						// recordState is already 1, so a new press can start while the upload
						// runs.
						networkUtils.new UploadFileTask(KFChatActivity.this, settingsManager.getUsername(),
						        username, String.valueOf(recordTime), voiceFileName + ".amr", "chat").execute(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
                        // ----------------------------------------------------------------------
					}
				}
				// Runs for every event after the press and release branches. A finger above the
				// record button's top edge shows the cancel panel, and a finger inside that panel
				// switches it to the focused background and animates the cancel image.
				if (event.getY() < btn_rc_Y) { // 手势按下的位置不在语音录制按钮的范围内
					Animation mLitteAnimation = AnimationUtils.loadAnimation(
							KFChatActivity.this, KFResUtil.getResofR(
                                KFChatActivity.this).getAnim("zaltetro_cancel_rc"));
                    Animation mBigAnimation = AnimationUtils.loadAnimation(KFChatActivity.this, KFResUtil.getResofR(
                            KFChatActivity.this).getAnim("zaltetro_cancel_rc2"));
					popupImage.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.VISIBLE);
					deleteLayout.setBackgroundResource(KFResUtil.getResofR(
							KFChatActivity.this).getDrawable(
							"zaltetro_voice_rcd_cancel_bg"));
					if (event.getY() >= del_Y && event.getY() <= del_Y
							+ deleteLayout.getHeight()
					        && event.getX() >= del_x
					        && event.getX() <= del_x + deleteLayout.getWidth()) {
						deleteLayout.setBackgroundResource(KFResUtil.getResofR(
								KFChatActivity.this).getDrawable(
								"zaltetro_voice_rcd_cancel_bg_focused"));
						cancelImage.startAnimation(mLitteAnimation);
						cancelImage.startAnimation(mBigAnimation);
					}
				} else {
                    // At or below the button's top edge the microphone image returns and the
                    // cancel panel loses its background.
                    popupImage.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    deleteLayout.setBackgroundResource(0);
				}
				// Returning false leaves the event unconsumed by this listener, so the view's own
				// touch handling still runs.
				return false;
			}
		});

        // 扩展功能栏及表情分页指示
        extendFunsLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("extendFuns_select"));
        // Row holding the page dots; the emoji button makes it visible.
        pageIndicatorLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("page_select"));
        pageIndicator0 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page0_select"));
        pageIndicator1 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page1_select"));
        pageIndicator2 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("page2_select"));

        // All three dots start hidden; one appears only after a page change event.
        pageIndicator0.setVisibility(View.GONE);
        pageIndicator1.setVisibility(View.GONE);
        pageIndicator2.setVisibility(View.GONE);

        //表情
        faceDrawables1 = new int[]{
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
                KFResUtil.getResofR(this).getDrawable("zaltetro_f023"),
        };
        // Pages hold 24 resources each, consecutive by name: the first page f000 to f023, this one
        // f024 to f047, and the third f048 to f071.
        faceDrawables2 = new int[]{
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
                KFResUtil.getResofR(this).getDrawable("zaltetro_f047"),
        };
        faceDrawables3 = new int[]{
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
                KFResUtil.getResofR(this).getDrawable("zaltetro_f071"),
        };

        // Each drawable array is paired with a name array from KFExpressions; the arrays must line
        // up by position, since a tap on cell i inserts the text for name i.
        faceImages1 = faceDrawables1;
        faceNames1 = KFExpressions.expressionImgNames;

        faceImages2 = faceDrawables2;
        faceNames2 = KFExpressions.expressionImgNames1;

        faceImages3 = faceDrawables3;
        faceNames3 = KFExpressions.expressionImgNames2;


        // 显示滑动的表情分页图片，每个分页1个小图标，通过该小图标判断用户当前位于滑动的第几页
        emojiPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("viewpager"));
        // Must run after the face arrays are filled, since the grids read them while being built.
        initEmojiPager();
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the previous mode so a switch in either direction can be detected after parsing.
		boolean flag = amrMode;
		parseIntent(intent);
		if (amrMode || flag != amrMode) {
			// If amrMode or switch from amrMode to 3gpp mode, need to set state
			// as idle
			recorder.reset();
		}
	}

	/**
	 * Resets to AMR defaults, then reads the intent. Type audio/amr turns on amrMode, a null type
	 * keeps the defaults, and any other type cancels and finishes the activity. The size limit
	 * falls back to -1 when the extra is absent.
	 */
	private void parseIntent(Intent intent) {
        audioType = "audio/amr";
        amrMode = false;

        if (intent != null) { //判断格式
            final String type = intent.getType();
            // Compared against the default just assigned, so "audio/amr" is the only type
            // accepted.
            if (audioType.equals(type)) {
                this.audioType = type;
                amrMode = true;
            } else if (type != null) {
                setResult(RESULT_CANCELED);
                finish();
                // Returning here skips reading the size limit for a finished activity.
                return;
            }

            // Get the file size limit.
            String EXTRA_MAX_BYTES = MediaStore.Audio.Media.EXTRA_MAX_BYTES;
            maxFileSize = intent.getLongExtra(EXTRA_MAX_BYTES, -1);
        }
		// audioType is "audio/amr" on every path that reaches this line.
		audioType = "audio/amr";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Keys shared with onCreate, which reads the nested recorder bundle back under
     * RECORDER_STATE_KEY.
     */
    private static final String RECORDER_STATE_KEY = "recorder_state";
    private static final String SAMPLE_INTERRUPTED_KEY = "sample_interrupted";
    private static final String MAX_FILE_SIZE_KEY = "max_file_size";

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        // Nothing is saved when the recorder holds no sample, so a recreated activity starts with
        // default recorder fields.
        if (recorder.sampleLength() == 0) {
            return;
        }

        Bundle recorderState = new Bundle();

        // The recorder's own state goes into the bundle only when its state is not 1; the
        // interrupt flag and size limit are added in both cases.
        if (recorder.state() != 1) {
            recorder.saveState(recorderState);
        }
        recorderState.putBoolean(SAMPLE_INTERRUPTED_KEY, sampleInterrupted);
        recorderState.putLong(MAX_FILE_SIZE_KEY, maxFileSize);

        instanceState.putBundle(RECORDER_STATE_KEY, recorderState);
    }

    /**
     * 暂停音乐，放音频的时候调用（例如，开始录音的时候）
     */
    private void pauseMusic() {
        // Broadcasts a pause command on the platform music service command action, so a player
        // listening for it pauses before recording.
        Intent iPause = new Intent("com.android.music.musicservicecommand");
        iPause.putExtra("command", "pause");
        sendBroadcast(iPause);
    }

    /**
     * 开始录音
     * @param recordName 录音文件名称
     */
    private void startRecording(String recordName) {

        // Reset before the checks so each attempt starts with fresh calculator state.
        timeCalculator.reset();

        // Without mounted external storage or free space the take is refused: the interrupt flag
        // is set, the error is toasted through KFMainService, and the recorder is not started.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_insert_sd_card"));
            KFMainService.displayToast(errorMessage,null,false);
        } else if (!timeCalculator.diskSpaceAvailable()) {
            sampleInterrupted = true;
            errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_storage_is_full"));
            KFMainService.displayToast(errorMessage, null, false);
        } else {
            // 开始录音的时候，暂停音乐
            pauseMusic();

            // 只支持AMR格式
            boolean fileType3gpp = false;
            // Any audioType other than "audio/amr" throws IllegalArgumentException here, inside
            // the touch handling that called beginRecording.
            if(!"audio/amr".equals(audioType))
            {
                throw new IllegalArgumentException("Invalid output file type requested");
            }

            timeCalculator.setBitRate(16384);

            // Set output file format and encoding.
            int outputfileformat = fileType3gpp ? MediaRecorder.OutputFormat.AMR_WB : MediaRecorder.OutputFormat.AMR_NB;

            // 开始录音
            recorder.startRecording(outputfileformat, recordName, ".amr", fileType3gpp, maxFileSize);

            // Only a real limit is applied; -1 leaves the calculator without a file-size cap.
            if (maxFileSize != -1) {
                timeCalculator.setFileSizeLimit(recorder.sampleFile(), maxFileSize);
            }
        }
    }


    /**
     * Builds three emoji pages: the first wired inline, the other two through bindFaceGrid, then a
     * PagerAdapter that adds and removes these same pre-built views.
     */
    private void initEmojiPager() {
        LayoutInflater inflater = LayoutInflater.from(this);

        // 分页的图片
        pageViews = new ArrayList();

        // 表情的分页
        // faceGrid1 表示第1页
        faceGrid1 = (GridView) inflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid1"), null);
        List listItem =  new ArrayList();
        // Reads exactly 24 entries, so faceImages1 must hold at least 24.
        for (int i=0;i<24;i++) // 每页24个表情
        {
            Map listItemMap = new HashMap();
            listItemMap.put("image", faceImages1[i]);
            listItem.add(listItemMap);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItem,
                KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"), new String[] {"image" },
                new int[] { KFResUtil.getResofR(this).getId("image") });
        faceGrid1.setAdapter(simpleAdapter);
        faceGrid1.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cell 23 is treated as the delete key and does nothing.
                if (position == 23) {
                    // 删除按钮，被点击了
                } else {
                    String itemName = faceNames1[position];
                    String itemName_cn = KFExpressionUtil.getCNExpressionText(itemName);

                    // 消息内容长度不超过1024
                    int selectionStart = inputEditText.getSelectionStart();
                    String body = inputEditText.getText().toString();
                    // The limit adds the raw name's length, not the converted text's, to the
                    // current length and compares with 1024.
                    if (body.length() + itemName.length() <= 1024) {
                        if (selectionStart > 0) {
                            String tv = body.substring(0, selectionStart);
                            // selectionStart above 0 guarantees tv has at least one character to
                            // take.
                            String cc = tv.substring(tv.length() - 1);

                            if ("]".equals(cc)) {
                                int start = tv.lastIndexOf("[");  //获取最后一个表情的位置
                                StringBuffer sb = new StringBuffer();
                                // Splices the converted text at the cursor. Example: body "ab",
                                // cursor 1 and a 4-character insert give "a" plus the insert plus
                                // "b", and the cursor moves to 5.
                                sb.append(body.substring(0, selectionStart)).append(itemName_cn).append(body.substring(selectionStart));

                                inputEditText.setText(sb.toString());

                                inputEditText.setSelection(selectionStart + itemName_cn.length());

                                return;
                            }
                        }
                        StringBuffer sb=new StringBuffer();
                        sb.append(body.substring(0, selectionStart)).append(itemName_cn).append(body.substring(selectionStart));
                        inputEditText.setText(sb.toString());
                        inputEditText.setSelection(selectionStart + itemName_cn.length());
                    }
                }
            }
        });
        // Pages are added in display order, which the pager positions and page dots rely on.
        pageViews.add(faceGrid1);

        // faceGrid2 表示第2页
        faceGrid2 = (GridView) inflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid2"), null);
        bindFaceGrid(faceGrid2, faceImages2, faceNames2);
        pageViews.add(faceGrid2);

        // faceGrid3 表示第3页
        faceGrid3 = (GridView) inflater.inflate(KFResUtil.getResofR(this).getLayout("zaltetro_face_grid3"), null);
        bindFaceGrid(faceGrid3, faceImages3, faceNames3);
        pageViews.add(faceGrid3);

        // 填充ViewPager的数据适配器
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the stored views themselves, so identity comparison matches a page to
                // its key object.
                return view == object;
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {

                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(View container, int position) {

                ((ViewPager) container).addView((View) pageViews.get(position));
                return pageViews.get(position);
            }
        };

        emojiPager.setAdapter(mPagerAdapter);
        // Keeps the page dots in step with swipes.
        emojiPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    /**
     * Wires one page from the given arrays: 24 cells, cell 23 ignored, and the converted name
     * spliced at the cursor when the 1024 limit allows. names is final so the anonymous listener
     * can capture it.
     */
    private void bindFaceGrid(GridView grid, int[] images, final String[] names) {
        List listItem = new ArrayList();
        for (int i = 0; i < 24; i++) // 每页24个表情
        {
            Map listItemMap = new HashMap();
            listItemMap.put("image", images[i]);
            listItem.add(listItemMap);
        }
        grid.setAdapter(new SimpleAdapter(this, listItem,
                KFResUtil.getResofR(this).getLayout("zaltetro_singleexpression"), new String[] {"image" },
                new int[] { KFResUtil.getResofR(this).getId("image") }));
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 23) {
                    return; // 删除按钮
                }
                String itemName_cn = KFExpressionUtil.getCNExpressionText(names[position]);
                int selectionStart = inputEditText.getSelectionStart();
                String body = inputEditText.getText().toString();
                // Same length check as the first page, using the raw name's length.
                if (body.length() + names[position].length() <= 1024) {
                    inputEditText.setText(body.substring(0, selectionStart) + itemName_cn + body.substring(selectionStart));
                    inputEditText.setSelection(selectionStart + itemName_cn.length());
                }
            }
        });
    }

    /**
     * 表情分页切换监听器
     */
    public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Looks up the three dots by the id names page0_select to page2_select on each change
            // and shows only the one matching position.
            for (int i = 0; i < 3; i++) {
                ImageView imageView = (ImageView)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("page"+i+"_select"));
                if (position == i) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

	public void onClick(View v) {
		// Dispatches by comparing the clicked view's id with ids looked up by name; ivPopUp has
		// its own listener and does not reach here.
		if (v.getId() == KFResUtil.getResofR(this).getId("btn_back")) { //返回
			finish();
		}
		else if (v.getId() == KFResUtil.getResofR(this).getId("btn_send")) { //发送
			sendMessage();
		}
		else if (v.getId() == KFResUtil.getResofR(this).getId("right_btn")) { //清空聊天记录
			showClearDialog();
		}
        else if (v.getId() == KFResUtil.getResofR(this).getId("type_select_normal_btn")) {
            // 键盘
            toggleInputMethod(false);

            // The normal type button hides the keyboard, swaps to the focused button and reveals
            // the extras bar.
            typeSelectNormalButton.setVisibility(View.GONE);
            typeSelectFocusedButton.setVisibility(View.VISIBLE);

            // 显示扩展功能栏
            extendFunsLayout.setVisibility(View.VISIBLE);
        }
		else if (v.getId() == KFResUtil.getResofR(this).getId("type_select_focused_btn")) {
            // 键盘
            toggleInputMethod(true);

            // The focused button reverses that: it toggles the keyboard, shows the normal button
            // again and hides the emoji pager and extras bar.
            typeSelectNormalButton.setVisibility(View.VISIBLE);
            typeSelectFocusedButton.setVisibility(View.GONE);

            // 隐藏表情分页
            emojiPager.setVisibility(View.GONE);

            extendFunsLayout.setVisibility(View.GONE);
		}
		else if (v.getId() == KFResUtil.getResofR(this).getId("chatting_biaoqing_btn")) {
            // 表情
            toggleInputMethod(false);
            // The emoji button hides the keyboard and extras bar, shows the pager and dots, and if
            // voice mode is on switches back to the text row.
            extendFunsLayout.setVisibility(View.GONE);
            
            // 显示表情分页图片
            emojiPager.setVisibility(View.VISIBLE);
            pageIndicatorLayout.setVisibility(View.VISIBLE);

            if (voiceMode) {
                inputEditText.setFocusableInTouchMode(true);
                inputEditText.requestFocus();
                recordButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                voiceMode = false;
                popUpButton.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
                        .getDrawable("chatting_setmode_msg_btn"));
            }
		}
		else if (v.getId() == KFResUtil.getResofR(this).getId("chatting_picture_btn")) {
			Log.d(TAG,"uploadPicture");
			// Option 0 opens the gallery and option 1 the camera, answered in onActivityResult as
			// request codes 2 and 3.
			showPickDialog(new CharSequence[]{"手机相册","手机拍照"});
		}
	}

    @Override
 	protected void onStart()
	{
		super.onStart();
		Log.d(TAG,"onStart");

        // set receiver to receive new messages
        IntentFilter intentFilter1 = new IntentFilter("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Paired with the unregister in onStop, so messages are shown only while the activity
            // is started.
            registerReceiver(messageReceiver, intentFilter1);
        }
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(TAG,"onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        Log.d(TAG, "onResume");

        // if username is available, set title
        username = getIntent().getStringExtra("username");
        // username comes from the intent on each resume and drives the title, history query,
        // unread reset and both uploads.
        DebugLogger.d("username:"+username);

        chatNameView.setText(username);

        // chatUsername and username hold the same value from here on.
        chatUsername = username;

        // History is reloaded and a fresh adapter built on each resume, so rows stored while away
        // appear; the list then selects the last row.
        messages = KFMessageHelper.getMessageHelper(getApplicationContext()).getAllMessages(username);
        adapter = new ChatAdapter(this, messages);
        messageListView.setAdapter(adapter);
        messageListView.setSelection(messageListView.getCount() - 1);

        // clear unread count
        KFConversationHelper.getConversationHelper(getApplicationContext()).clearCount(chatUsername);


         // 录音
        String amrType = "audio/amr";
        // A change of audio type while paused resets the recorder before it is used again.
        if (wasPaused && !TextUtils.equals(amrType, audioType)) {
            recorder.reset();
            audioType = amrType;
        }
        wasPaused = false;
        // If the recorder cannot sync its state with the service, it is reset.
        if (!recorder.syncStateWithService()) {
            recorder.reset();
        }

        // When the recorder state is 1, a sample file lacking the expected extension (.amr for
        // AMR, .3gpp otherwise) resets the recorder; otherwise the calculator's bit rate is set
        // from the audio type.
        if (recorder.state() == 1) {
            String extension = "audio/amr".equals(audioType) ? ".amr" : ".3gpp";
            if (!recorder.sampleFile().getName().endsWith(extension)) {
                recorder.reset();
            } else {
                if (!amrMode) {
                    String name = recorder.sampleFile().getName();
                    name.replace(extension, "");
                }

                if("audio/amr".equals(audioType))
                {
                    timeCalculator.setBitRate(16384);
                }
                else if("audio/3gpp".equals(audioType))
                {
                    timeCalculator.setBitRate(10*16384);
                }
            }
        } else {
            // Check if we have a valid audio file. If not, just bail.
            File sampleFile = recorder.sampleFile();
            // Resets only when a sample file is known but missing on disk; a null sample file is
            // left alone.
            if (sampleFile != null && !sampleFile.exists()) {
                recorder.reset();
            }
        }

        // 接收录音服务广播
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.android.soundrecorder.broadcast");
        // Registered here and unregistered in onPause, so recorder broadcasts are handled only
        // while the activity is resumed.
        registerReceiver(recorderReceiver, iFilter);

        // When the background service is recording, it is started again with action_type 4.
        if(RecorderService.isRecording()) {
            // Notify the background recorder service.
            Intent intent = new Intent(this, RecorderService.class);
            intent.putExtra("action_type", 4);
            startService(intent);
        }
	}

	@Override
	protected void onPause() {
		// Stops the recorder and cancels the notification with this id when the recorder state is
		// not 1, in AMR mode, or when a size limit is set.
		if (recorder.state() != 1 || amrMode || maxFileSize != -1) {
			recorder.stop();
			// Cancel Notification
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(62343234);
        }
		if(recorderReceiver != null) {
		    // Pairs with the registration in onResume.
		    unregisterReceiver(recorderReceiver);
		}
		wasPaused=true;

		// When the background service is recording it is sent action_type 3 before the superclass
		// pause runs.
		if(RecorderService.isRecording()) {
		    // Notify the background recorder service.
		    Intent intent = new Intent(this, RecorderService.class);
		    intent.putExtra("action_type", 3);
		    startService(intent);
		}
		super.onPause();
		Log.d(TAG,"onPause");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; unregistering a receiver that is not registered
		// throws, so the two must stay balanced.
		Log.d(TAG,"onStop");

        // release receiver, otherwise memory leaks
        unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onDestroy() {
        // Releases the one-time media receiver and the sound player; both fields are nulled after
        // release.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

    /**
     * Asks for confirmation, then deletes the conversation row and all messages for chatUsername
     * and empties the in-memory list; the cancel button does nothing.
     */
    protected void showClearDialog()
	{
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("确认清空聊天记录?");
        dialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        KFConversationHelper.getConversationHelper(KFChatActivity.this).deleteConversation(chatUsername);
                        KFMessageHelper.getMessageHelper(getApplicationContext()).deleteMessages(chatUsername);
                        messages.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
	}

    /**
     * Sends non-empty input only; whitespace counts as input. The text sent and the conversation
     * summary are converted with faceToCN, while the database row and the list entity keep the raw
     * input.
     */
    protected void sendMessage()
    {
        String body = inputEditText.getText().toString();
        String message_text = "";
        if (!"".equals(body))
        {
            // 客户端保存的消息的文字内容：中文
            // 服务器：发送到服务器的消息的文字内容，是id，如[0]，需转化为发送到远程对方的中文，如[微笑]
            message_text = KFExpressionUtil.faceToCN(body);

            // 发送消息text
            KFTools.send(message_text, username, "chat", KFChatActivity.this);

            // 更新到UI
            String message_time = KFUtils.getDate();
            String message_who = "我"; // 固定值"我"代表本机用户

            //更新聊天记录
            KFConversationHelper.getConversationHelper(KFChatActivity.this).addOrUpdate(chatUsername, message_text, "chat");
            // The send flag 1 is also set on the entity below, so stored and displayed rows agree.
            KFMessageHelper.getMessageHelper(getApplicationContext()).addMessage(chatUsername,body, 1);

            //添加新一项到界面
            KFChatEntity entity = new KFChatEntity();
            entity.setDate(message_time);
            entity.setName(message_who);
            entity.setSend(1);
            entity.setText(body);
            messages.add(entity);
            adapter.notifyDataSetChanged();// 通知ListView，数据已发生改变
            // Cleared only after the row is added, so the list shows what was sent.
            inputEditText.setText(""); // 清空编辑框数据
            messageListView.setSelection(messageListView.getCount() - 1);// 发送一条消息时，ListView显示选择最后一项
        }
    }

	/**
	 * Repeats the record button's press, release and cancel logic for touches that reach the
	 * activity, only in voice mode. The too-short and too-long cases return false; every other
	 * path returns the superclass result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (voiceMode) {
			// 获取按钮位置/大小,点击有效区域范围
			System.out.println("1");
			int[] location = new int[2];
			recordButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1]; // 按钮Y最小坐标
			int btn_rc_X = location[0]; // 按钮X最小坐标

			// 获取取消 实时聊天按钮位置/大小,点击有效区域范围
			int[] del_location = new int[2];
			deleteLayout.getLocationInWindow(del_location);

			int del_Y = del_location[1]; // 取消录音 Y最小坐标
			int del_x = del_location[0]; // 取消录音 X最小坐标
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& recordState == 1) { // 当用户按下
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
                    recordButton.setBackgroundResource(KFResUtil
                            .getResofR(KFChatActivity.this).getDrawable(
                                    "zaltetro_voice_rcd_btn_pressed"));
                    popupView.setVisibility(View.VISIBLE);
                    loadingHint.setVisibility(View.VISIBLE);
                    recordingHint.setVisibility(View.GONE);
                    tooShortHint.setVisibility(View.GONE);
                    // 延迟300ms显示录音界面
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (recordState == 2) { //仍在录音时才显示正在录音界面
                                loadingHint.setVisibility(View.GONE);
                                recordingHint.setVisibility(View.VISIBLE);
                                handler.postDelayed(volumeRunnable, 200);
                            }
                        }
                    }, 300);
                    popupImage.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    recordStartTime = System.currentTimeMillis();
                    //RT语音的文件名命名规则： from_to_timestamp
                    voiceFileName = settingsManager.getUsername()+"_to_"+chatUsername+ "_" + recordStartTime;
                    beginRecording(voiceFileName);
                    recordState = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& recordState == 2) { // 松开手势时执行发送
				System.out.println("2");
				recordButton.setBackgroundResource(KFResUtil
						.getResofR(KFChatActivity.this).getDrawable(
								"zaltetro_voice_rcd_btn_nor"));
				if (event.getY() >= del_Y && event.getY() <= del_Y
						+ deleteLayout.getHeight()
                        && event.getX() >= del_x
                        && event.getX() <= del_x+deleteLayout.getWidth())
                {
					KFSLog.d("event.getY() >= del_Y");
					popupView.setVisibility(View.GONE);
					popupImage.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.GONE);
					stopRecording();
					recordState = 1;
					File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
					if (file.exists()) {
						file.delete();
					}
				} else {
                    recordingHint.setVisibility(View.GONE);
                    stopRecording();
                    recordEndTime = System.currentTimeMillis();
                    recordState = 1;
                    // Same hundredths-of-a-second count as in the button listener, with the same 1
                    // and 100 bounds.
                    int recordTime = (int)((recordEndTime - recordStartTime) / 10);
                    if (recordTime < 1) {
                        tooShort = true;
                        loadingHint.setVisibility(View.GONE);
                        recordingHint.setVisibility(View.GONE);
                        tooShortHint.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                tooShort = false;
                                tooShortHint.setVisibility(View.GONE);
                            }
                        }, 500);
                        File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
                        if (file.exists()) {
                            file.delete();
                        }
                        return false; //声音太短不允许发送
                    }
                    else if(recordTime>100)
                    {
                        KFSLog.d("voice too long");
                        tooLong = true;
                        loadingHint.setVisibility(View.GONE);
                        recordingHint.setVisibility(View.GONE);
                        tooLongHint.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                tooLong = false;
                                tooLongHint.setVisibility(View.GONE);
                            }
                        }, 500);
                        File file = new File(KFFileUtils.getVoiceWritePath(voiceFileName+".amr"));
                        if (file.exists()) {
                            file.delete();
                        }
                        return false; //声音太长不允许发送
                    }
                    popupView.setVisibility(View.GONE);

                    // ----------------------------------------------------------------------
                    // upload audio
                    KFNetworkUtils networkUtils = new KFNetworkUtils();
                    // Uploads with the same arguments as the button listener's path.
                    networkUtils.new UploadFileTask(KFChatActivity.this, settingsManager.getUsername(),
                            username, String.valueOf(recordTime), voiceFileName + ".amr", "chat").execute(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));
                    // ----------------------------------------------------------------------
				}
			}
			// Same cancel-area visuals as the button listener, run for every event in voice mode.
			if (event.getY() < btn_rc_Y) { // 手势按下的位置不在语音录制按钮的范围内
				Animation mLitteAnimation = AnimationUtils.loadAnimation(
						KFChatActivity.this, KFResUtil.getResofR(
								 this).getAnim("zaltetro_cancel_rc"));
                Animation mBigAnimation = AnimationUtils.loadAnimation(KFChatActivity.this, KFResUtil.getResofR(
                        this).getAnim("zaltetro_cancel_rc2"));
                popupImage.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.VISIBLE);
				deleteLayout.setBackgroundResource(KFResUtil.getResofR(
						KFChatActivity.this).getDrawable(
						"zaltetro_voice_rcd_cancel_bg"));
				if (event.getY() >= del_Y && event.getY() <= del_Y
						+ deleteLayout.getHeight()
                        && event.getX() >= del_x
                        && event.getX() <= del_x+deleteLayout.getWidth()) {
					deleteLayout.setBackgroundResource(KFResUtil.getResofR(
									KFChatActivity.this).getDrawable(
									"zaltetro_voice_rcd_cancel_bg_focused"));
					cancelImage.startAnimation(mLitteAnimation);
					cancelImage.startAnimation(mBigAnimation);
				}
			} else {
				popupImage.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.GONE);
				deleteLayout.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

    /**
     * Logs and starts recording under the voiceFileName field, which callers set first so it
     * equals the parameter, then schedules stopRecordRunnable 300 ms later.
     */
    private void beginRecording(String voiceFileName)
    {
        KFSLog.d(voiceFileName);
        startRecording(this.voiceFileName);
        handler.postDelayed(stopRecordRunnable, 300);
    }

	/**
	 * Stops recording and resets the recorder
	 **/
	final void stopRecording() {
		// Callbacks are removed before the recorder stops, so neither the volume loop nor the 300
		// ms check runs against a reset recorder; the icon then returns to the lowest level.
		KFSLog.d("stop");
        handler.removeCallbacks(volumeRunnable);
        handler.removeCallbacks(stopRecordRunnable);
		recorder.stop();
		recorder.reset();
        volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp1"));
	}

    /**
     * Maps the truncated amplitude to icons: 0–1 amp1, 2–3 amp2, 4–5 amp3, 6–7 amp4, 8–9 amp5,
     * 10–11 amp6, and anything else, including 12 and up or negative values, amp7. Example: 7.9
     * truncates to 7 and shows amp4.
     */
    private void updateVolumeIcon(double volume) {
        switch ((int)volume) {
            case 0:
            case 1:
                volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp1"));
                break;
            case 2:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp2"));
                break;
            case 3:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp2"));
                break;
            case 4:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp3"));
                break;
            case 5:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp3"));
                break;
            case 6:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp4"));
                break;
            case 7:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp4"));
                break;
            case 8:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp5"));
                break;
            case 9:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp5"));
                break;
            case 10:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp6"));
                break;
            case 11:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp6"));
                break;
            default:volumeImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_amp7"));
                break;
        }
    }

	/**
	 * true flips the soft keyboard with toggleSoftInput, showing it if hidden and hiding it if
	 * shown; false hides it from the focused view's window and does nothing when no view has
	 * focus.
	 */
	private void toggleInputMethod(boolean state) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (state) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			View focus = getCurrentFocus();
			if (focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
	}

    /**
     * Lists the given labels; index 0 starts the gallery picker for any image type with request
     * code 2, and index 1 starts camera capture with request code 3.
     */
    public void showPickDialog(CharSequence[] dialogItems) {
        new AlertDialog.Builder(this).
        setTitle(KFResUtil.getResofR(this).getString("zaltetro_ui_insert_image")).
        setIcon(17301514)
        .setItems(dialogItems,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                if(which==0)
                {
                    //调用图库的照片选择界面
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");   //任意图片类型
                    startActivityForResult(photoPickerIntent, 2);
                } else if (which==1) {
                    //调用相机
                    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                    startActivityForResult(getImageByCamera,3);
                }
            }
        }).create().show();
    }

    /**
     * Request code 1 is handled on its own and returns; other codes need RESULT_OK. Codes 2 and 3
     * set imagePath from the gallery URI or a saved camera bitmap, and reaching the end starts the
     * image upload.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            switch (resultCode) {
                case RESULT_OK:
                    //正常的返回结果
                    Bundle bundle = intent.getExtras();
                    //取出bundle中的数据
                    String str = bundle.getString("result");
                    // The result extra replaces the input text.
                    inputEditText.setText(str);
                    break;
                case 1:
                    new AlertDialog.Builder(this).setMessage("确认清空聊天记录?")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setNegativeButton("取消", null).create().show();
                    break;
            }
            return;
        } else if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode==2) { //相册选取
            Log.d(TAG,"pick picture");
            if (intent == null) {
                return;
            }

            Uri selectedImage = intent.getData();
            // A path is first derived from the URI directly; if that is empty it is resolved
            // through KFImageUtils.getAbsoluteImagePath with this context.
            String path = KFImageUtils.getAbsolutePathFromNoStandardUri(selectedImage);
            if (KFUtils.isEmpty(path)) {
                path = KFImageUtils.getAbsoluteImagePath(this, selectedImage);
            }
            imagePath = path;

            // Only files whose format maps to content type "photo" continue; others get a short
            // toast and no upload.
            String temp = KFFileUtils.getFileFormat(imagePath);
            String contentType = KFMediaUtils.getContentType(temp);
            if (!"photo".equals(contentType)) {
                Toast.makeText(
                        KFChatActivity.this,
                        this.getString(
                                KFResUtil.getResofR(this).getString("zaltetro_choose_image_format_error")),
                                Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else if (requestCode==3) { //相机拍摄
            Log.d(TAG,"take picture");
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            // The camera returns a Bitmap in the data extra; it is written as PNG to a timestamped
            // file in the cache directory, where the quality value is ignored because PNG is
            // lossless.
            Bitmap photo = (Bitmap) intent.getExtras().get("data");
            if (photo == null) {
                return;
            }
            File photoFile = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".png");
            try {
                FileOutputStream out = new FileOutputStream(photoFile);
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                // An IOException while writing returns before imagePath changes, so nothing is
                // uploaded.
                e.printStackTrace();
                return;
            }
            imagePath = photoFile.getAbsolutePath();
        }

        // ----------------------------------------------------------------------
        // upload image

        // 上传图片
        KFNetworkUtils networkUtils = new KFNetworkUtils();
        // Runs with imagePath set above; the task also receives sender, peer and the chat type.
        networkUtils.new UploadImageTask(KFChatActivity.this, settingsManager.getUsername(), username,"chat").execute(imagePath);
        // ----------------------------------------------------------------------
    }

    /**
     * Handles the recorder service broadcast: ACTION_PAUSE pauses the recorder, and any other
     * action value, including a missing one, resumes it through startRecording.
     */
    private class RecorderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");

            // Always pause when not in foreground
            if (RecorderService.ACTION_PAUSE.equals(action)) {
                recorder.pauseRecording();
            } else {
                recorder.startRecording();
            }
        }
    }

    /**
     * Callbacks required by the implemented interfaces; none of them acts.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onError(int error) {
    }

    /**
     * Builds and registers the media receiver once, guarded by the null check; on any eject,
     * unmount or mount event it stops a recorder that has a sample file, resets it and clears the
     * error state.
     */
    private void registerMediaReceiver() {
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // For media insertion and removal, stop recording right
                    // away.
                    // For media going to bad removal case, the recording will
                    // have stopped already. But we still need to clean up.
                    if (recorder.sampleFile() != null) {
                        recorder.stop();
                    }

                    // Reset the recorder just in case the sdcard is involved.
                    // I.e. we were in the middle of recording into the sdcard.
                    recorder.reset();
                    if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                        sampleInterrupted = false;
                        errorMessage = null;
                    } else {
                        sampleInterrupted = false;
                        errorMessage = null;
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount broadcasts carry a file URI, and a filter with a data scheme matches
            // only intents whose data uses it, so this line lets those broadcasts through.
            iFilter.addDataScheme("file");
            registerReceiver(mediaReceiver, iFilter);
        }
    }

    /**
     * Handles message broadcasts only from the current peer, matched case-insensitively on the
     * from extra. A non-empty body becomes a new list entity whose kind is chosen from the type
     * and action extras; the list scrolls to the end for any matching sender.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if(intent.getStringExtra("from").equalsIgnoreCase(chatUsername)) {

                // 对方发过来的消息
                String message_who = chatUsername;
                String message_time = KFUtils.getDate();

                KFChatEntity entity;
                String messageBody = intent.getStringExtra("message");
                
                // 收到消息，刷新到UI上
                if (messageBody != null && !"".equalsIgnoreCase(messageBody)) {

                    entity = new KFChatEntity();
                    entity.setDate(message_time);
                    entity.setName(message_who);
                    // Rows start marked as the peer's; the uploaded branches below switch them to
                    // the local send flag 1.
                    entity.setSend(KFChatMessage.KFAPP_MESSAGE_OTHERS);

                    if(intent.hasExtra("type") && intent.getStringExtra("type").equals(KFMainService.KFPACKET_ATTACHMENT_TAG_TYPE_IMAGE_VALUE))
                    {
                        // A received image keeps the peer as sender and uses the attachment as
                        // both path and image tag.
                        entity.setType(KFChatMessage.KFAPP_MESSAGE_TYPE_IMAGE);
                        String path = intent.getStringExtra("attachment");
                        entity.setPath(path);
                        entity.setImageTag(path);
                    }
                    else if(intent.hasExtra("type") && intent.getStringExtra("type").equals(KFMainService.KFPACKET_ATTACHMENT_TAG_TYPE_AUDIO_VALUE)
                           && intent.getStringExtra("action").equals(KFMainService.COMMAND_TYPE_RECEIVED)){
                        // A received voice note carries its attachment path and a duration string
                        // for display.
                        entity.setType(KFChatMessage.KFAPP_MESSAGE_TYPE_AUDIO);
                        entity.setPath(intent.getStringExtra("attachment"));
                        String duration = intent.getStringExtra("duration");
                        entity.setVoiceTime(duration);
                    }
                    else if(intent.hasExtra("type") && intent.getStringExtra("type").equals(KFMainService.KFPACKET_ATTACHMENT_TAG_TYPE_AUDIO_VALUE)
                            && intent.getStringExtra("action").equals(KFMainService.COMMAND_TYPE_UPLOADED)){
                        // Uploaded audio is the local user's own note reported back: send flag 1,
                        // and it is stored with ".amr" appended to the attachment name.
                        entity.setType(KFChatMessage.KFAPP_MESSAGE_TYPE_AUDIO);
                        entity.setSend(1);
                        String path = intent.getStringExtra("attachment");
                        entity.setPath(path);
                        String voiceFileName = intent.getStringExtra("attachment");
                        String duration = intent.getStringExtra("duration");
                        entity.setVoiceTime(duration);
                        try {

                            KFConversationHelper.getConversationHelper(getApplicationContext()).addOrUpdate(chatUsername, username,
                                    KFChatMessage.KFAPP_MESSAGE_TYPE_AUDIO);
                            KFMessageHelper.getMessageHelper(getApplicationContext()).addVoiceMessage(chatUsername,
                                    voiceFileName + ".amr", duration, 1); // 本地语音文件名带.amr扩展名
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if(intent.hasExtra("type") && intent.getStringExtra("type").equals(KFMainService.KFPACKET_ATTACHMENT_TAG_TYPE_IMAGE_VALUE)
                            && intent.getStringExtra("action").equals(KFMainService.COMMAND_TYPE_UPLOADED)){
                        entity.setType(KFChatMessage.KFAPP_MESSAGE_TYPE_IMAGE);
                        entity.setSend(1);
                        String path = intent.getStringExtra("attachment");
                        entity.setPath(path);
                        entity.setImageTag(path);
                        try {
                            String pureFileName = intent.getStringExtra("attachment");
                            KFConversationHelper.getConversationHelper(getApplicationContext()).addOrUpdate(chatUsername, username,
                                    KFChatMessage.KFAPP_MESSAGE_TYPE_IMAGE);
                            KFMessageHelper.getMessageHelper(getApplicationContext()).addImageMessage(chatUsername,
                                    pureFileName + ".png", 1);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Anything else is text; cnToFace converts expression text back for
                        // display.
                        entity.setType(KFChatMessage.KFAPP_MESSAGE_TYPE_TEXT);
                        messageBody = KFExpressionUtil.cnToFace(messageBody);
                        entity.setText(messageBody);
                    }

                    messages.add(entity);
                    adapter.notifyDataSetChanged();// 通知ListView，数据已发生改变

                }
                // Runs even for an empty body, as long as the sender matched.
                messageListView.setSelection(messageListView.getCount() - 1);// 收到消息时，ListView显示选择最后一项
            }
        }
    };
}
