/*
 * Runs a customer-service chat screen for one workgroup. It loads stored history from
 * KFMessageHelper, sends typed text through KFTools and saves it locally, and appends messages,
 * queue notices and session-close notices that arrive as broadcasts while the activity is started.
 * Voice notes are recorded with KFRecorder while the record button is held, with a Handler-driven
 * poller animating an amplitude icon, and are handed to KFNetworkUtils for upload on release.
 * Pictures from the gallery or camera go to the same upload helper. The messages list is shared by
 * the adapter, the broadcast receiver, the send path and pull-to-refresh, so every change to it is
 * followed by notifyDataSetChanged. Receivers are paired with lifecycle calls: the workgroup
 * receiver with onStart/onStop, the recorder receiver with onResume/onPause, and the media
 * receiver with onCreate/onDestroy.
 */
package com.zaltetro.lib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorder.OnStateChangedListener;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.ChatMessageAdapter;
import com.zaltetro.lib.ui.adapter.EmotionPagerAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFPullToRefreshListView;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFEmotionMaps;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppBuddies;
import com.zaltetro.lib.xmpp.XmppVCard;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the listener interfaces itself, so a single onClick and a single onTouch serve
 * several views and branch on the view id resolved by name through KFResUtil.
 */
public class KFChatActivity extends Activity implements ViewPager.OnPageChangeListener, OnClickListener, OnTouchListener, AdapterView.OnItemClickListener, OnStateChangedListener {

	private Button backButton, showMenuButton, hideMenuButton, voiceButton, recordVoiceButton, emotionButton;
	private TextView titleView;
	private ImageButton rightButton, pickPictureButton, takePictureButton, showFaqButton;
	private LinearLayout menuBar;
	/**
	 * The emotion and plus panels at the bottom; opening one from onClick hides the other, and a
	 * fling of the message list hides both.
	 */
	public RelativeLayout plusLayout, emotionLayout;
	private RelativeLayout inputBar;
	private EditText inputEditText;
	KFPullToRefreshListView messageListView;
	Button plusButton;
	private LinearLayout voiceRecordHintView;
	private LinearLayout voiceRecordHintLayout;
	private LinearLayout voiceRecordHintCancelLayout;
	private ImageView voiceRecordAmpView;
	private LinearLayout voiceRecordTextRecordLayout;
	private LinearLayout voiceRecordTextCancelLayout;

	private ViewPager emotionViewPager;
	private EmotionPagerAdapter emotionAdapter;
	private KFEmotionMaps emotionMaps;
	/**
	 * Index of the emotion page last reported by onPageSelected; onItemClick combines it with the
	 * cell position to get a global emotion index.
	 */
	private int currentPage;
	private ImageView pageIndicator1, pageIndicator2, pageIndicator3, pageIndicator4, pageIndicator5;

	/**
	 * Time of the back press that last showed the exit toast; it starts at 0, so the first press
	 * always shows the toast instead of leaving.
	 */
	private long lastBackPressTime = 0;
	/**
	 * A second back press within this many milliseconds of the toast leaves the chat session.
	 */
	private long backPressInterval = 2000;

	private String title;
	String workgroup;
	private String greetings;

	ChatMessageAdapter chatAdapter;
	/**
	 * Raw list of KFChatEntity rows shown by chatAdapter; older pages are inserted at the front,
	 * and new sent or received rows are appended at the end.
	 */
	ArrayList messages;

	KFMessageHelper messageHelper;

	KFSettingsManager settingsManager;
	String userType;

	/**
	 * Created on the UI thread, so amplitudePoller runs there and can update the icon view
	 * directly.
	 */
	Handler handler = new Handler();
	/**
	 * Every assignment in this class leaves the value at audio/amr, and startRecording throws for
	 * any other type.
	 */
	private String outputMimeType = "audio/amr";
	/**
	 * Set in onPause and read, then cleared, in onResume to decide whether the recorder must be
	 * reset.
	 */
	private boolean paused;

	KFRecorder recorder;
	private RecorderReceiver recorderReceiver;
	/**
	 * Set when recording could not start because storage was missing or full; it is saved and
	 * restored with the recorder bundle.
	 */
	boolean sampleInterrupted = false;
	private boolean isAudioIntent = false;
	private String errorMessage = null;
	/**
	 * -1 means no size limit; otherwise it is the byte limit taken from EXTRA_MAX_BYTES in
	 * handleIntent and passed to the recorder and the time calculator.
	 */
	private long maxFileSize = -1;
	private KFRemainingTimeCalculator timeCalculator;
	private BroadcastReceiver mediaReceiver = null;

	/**
	 * Base name of the current voice note, without extension; it is built on ACTION_DOWN and
	 * reused on ACTION_UP with ".amr" added for the upload.
	 */
	private String voiceFileName;
	private long recordStartTime;
	private long recordEndTime;
	/**
	 * Whole seconds between press and release; it decides whether the note is too short, too long
	 * or uploaded.
	 */
	private int recordSeconds;

	private String picturePath;
	/**
	 * For the camera, this is the MediaStore row the photo is written into; for the gallery, the
	 * picked content Uri. It is kept across recreation through onSaveInstanceState, so the camera
	 * result can still be read.
	 */
	private Uri imageUri;

	/**
	 * Offset passed to getMessages; each successful pull-to-refresh raises it by one, and an empty
	 * result rolls it back.
	 */
	int startIndex = 0;
	int pageSize = 5;


	/**
	 * The order matters. The recorder, receivers and extras are set up before initViews, because
	 * initViews writes the title into the title bar. The adapter is attached before the history is
	 * loaded, and the chat session is joined last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resources are looked up by name through KFResUtil rather than through generated R
		// constants, and the same pattern is used for every id, drawable and string below.
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfvip_chat"));

		emotionMaps = new KFEmotionMaps(this);

		settingsManager = KFSettingsManager.getSettingsManager(this);

		messageHelper = KFMessageHelper.getMessageHelper(this);
		
		userType = "visitor";

		recorder = new KFRecorder(this);
		recorder.setOnStateChangedListener(this);
		recorderReceiver = new RecorderReceiver();
		timeCalculator = new KFRemainingTimeCalculator();

		// Registered once here and unregistered in onDestroy, so it lives for the whole activity
		// instance.
		registerMediaReceiver();

		// The bundle written by onSaveInstanceState; recorder_state is only present when a sample
		// with a nonzero length existed at save time.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("image_uri");
			Bundle recorderState = savedInstanceState.getBundle("recorder_state");
			if (recorderState != null) {
				recorder.restoreState(recorderState);
				sampleInterrupted = recorderState.getBoolean("sample_interrupted", false);
				maxFileSize = recorderState.getLong("max_file_size", -1);
			}
		}

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// handleIntent is only called from onNewIntent, so during onCreate isAudioIntent still
		// holds its initial false.
		if (isAudioIntent) recorder.reset();

		workgroup = getIntent().getStringExtra("workgroup");
		title = getIntent().getStringExtra("title");
		greetings = getIntent().getStringExtra("greetings");

		initViews();

		// The adapter is built over this empty list. The next assignment replaces the messages
		// field with the list returned by getMessages, and onResume then builds a fresh adapter
		// over that loaded list.
		messages = new ArrayList();
		
		chatAdapter = new ChatMessageAdapter(this, messages);
		messageListView.setAdapter(chatAdapter);
		
		messages = messageHelper.getMessages(workgroup, startIndex, pageSize);

		// The greeting is shown as a received row (send 0) but is not written to messageHelper, so
		// it does not reappear when stored history is reloaded.
		if(greetings != null && greetings.length()>0){
			KFChatEntity entity= new KFChatEntity();
			entity.setText(greetings);
			entity.setDate(KFUtils.getDate());
			entity.setSend(0);
			messages.add(entity);
		}
		chatAdapter.notifyDataSetChanged();

		// Joins the workgroup session under the current vCard nickname; the back button and double
		// back press call leaveChatSession with the same workgroup and nickname.
		KFInterfaces.joinChatSession(workgroup, XmppVCard.getNickname(), this);
		
	}

    @Override
    protected void onStart(){
    	super.onStart();

		// Listens for the chat, queue-status, no-agent, rating-request and close-session actions;
		// workgroupReceiver handles every listed action except WORKGROUP_NO_AGENT_AVAILABLE.
		IntentFilter intentFilter = new IntentFilter("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
    	intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
    	intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
        intentFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
    	intentFilter.addAction("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
    	// From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
    	// other apps from reaching this receiver.
    	if (Build.VERSION.SDK_INT >= 33) {
    		registerReceiver(workgroupReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(workgroupReceiver, intentFilter);
    	}

    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the adapter over the current messages field, which by now is the list loaded in
		// onCreate, and scrolls to the last row.
		chatAdapter = new ChatMessageAdapter(KFChatActivity.this, messages);
		messageListView.setAdapter(chatAdapter);
		messageListView.setSelection(messageListView.getCount() - 1);		

		// If the activity was paused while a non-AMR type was set, the recorder is reset and the
		// type is restored before any state checks.
		if (paused &&!TextUtils.equals("audio/amr", outputMimeType)) {
			recorder.reset();
			outputMimeType = "audio/amr";
		}
		paused = false;

		// When the recorder cannot match the state held by the recording service, it is reset
		// rather than left inconsistent.
		if (!recorder.syncStateWithService()) {
			recorder.reset();
		}

		// In recorder state 1, a sample not ending in .amr is dropped. In any other state, a
		// sample whose file no longer exists on disk is dropped.
		if (recorder.state() == 1) {
			if (!recorder.sampleFile().getName().endsWith(".amr")) {
				recorder.reset();
			} else {
				if ("audio/amr".equals(outputMimeType)) {
					timeCalculator.setBitRate(16384);
				}
			}
		} else {
			File sampleFile = recorder.sampleFile();
			if (sampleFile != null && !sampleFile.exists()) {
				recorder.reset();
			}
		}

		// Registered here and unregistered in onPause, so it only listens while the activity is in
		// the foreground.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.soundrecorder.broadcast");
		registerReceiver(recorderReceiver, intentFilter);

		// Sends action_type 4 to the recording service only while it reports that it is recording;
		// onPause sends action_type 3 under the same condition.
		if(KFRecorderService.isRecording()){
			Intent intent = new Intent(KFChatActivity.this, KFRecorderService.class);
			intent.putExtra("action_type", 4);
			startService(intent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	    // The recorder is stopped and the notification with this id is cancelled, except when the
	    // state is 1, the activity was not opened as an audio intent, and there is no size limit.
	    if (recorder.state() != 1 || isAudioIntent || maxFileSize != -1) {
		        recorder.stop();
		        NotificationManager nm =(NotificationManager)getSystemService(Activity.NOTIFICATION_SERVICE);
		        nm.cancel(62343234);
		    }

	    // This field is set in onCreate and never cleared, so the check always passes and pairs
	    // this call with the registration in onResume.
	    if (recorderReceiver != null) {
	      unregisterReceiver(recorderReceiver);
	    }

	    paused = true;

	    if(KFRecorderService.isRecording()){
	      Intent intent = new Intent(KFChatActivity.this, KFRecorderService.class);
	      intent.putExtra("action_type", 3);
	      startService(intent);
	    }
		
	}

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration in onStart; broadcasts sent while the activity is stopped
        // are not added to the list or stored by this screen.
        unregisterReceiver(workgroupReceiver);
    }

	@Override protected void onDestroy() {
		super.onDestroy();

		// Stops the poller so it does not keep reposting itself and touching views after the
		// activity is gone.
		handler.removeCallbacks(amplitudePoller);

		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}

	}

	@Override protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// The recorder is reset when the new intent is an audio intent, or when the audio-intent
		// flag changed compared with before handleIntent ran.
		boolean oldIsAudioIntent = isAudioIntent;
		handleIntent(i);
		if (isAudioIntent || (oldIsAudioIntent != isAudioIntent)) {
			recorder.reset();
		}


	}

	  /**
	   * A null intent or a null type keeps the defaults. audio/amr marks an audio intent. Any
	   * other non-null type finishes the activity with RESULT_CANCELED and skips reading the size
	   * limit.
	   */
	  private void handleIntent(Intent i) {
		    outputMimeType = "audio/amr";
		    isAudioIntent = false;

		    if (i != null) {
		      final String type = i.getType();

		      if ("audio/amr".equals(type)) {
		        outputMimeType = type;
		        isAudioIntent = true;
		      } else if (type != null) {
		        setResult(RESULT_CANCELED);
		        finish();
		        return;
		      }

		      // A missing extra yields -1, which the rest of the class treats as no size limit.
		      maxFileSize = i.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
		    }

		    // Whichever branch ran, outputMimeType leaves this method as audio/amr.
		    outputMimeType = "audio/amr";
		  }
	  
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved before the early return, so a pending camera Uri survives even when no voice
		// sample exists.
		savedInstanceState.putParcelable("image_uri", imageUri);

	    // With no recorded sample there is nothing to restore, so recorder_state is omitted;
	    // onCreate then keeps sampleInterrupted false and maxFileSize at -1.
	    if (recorder.sampleLength() == 0) return;

	    Bundle recorderState = new Bundle();

	    // The recorder's own state is only saved outside state 1; the interruption flag and size
	    // limit are saved in either case.
	    if (recorder.state() != 1) {
	      recorder.saveState(recorderState);
	    }
	    recorderState.putBoolean("sample_interrupted", sampleInterrupted);
	    recorderState.putLong("max_file_size", maxFileSize);

	    savedInstanceState.putBundle("recorder_state", recorderState);
	}

	  /**
	   * Registered for com.android.soundrecorder.broadcast between onResume and onPause.
	   */
	  private class RecorderReceiver extends BroadcastReceiver {

	    @Override public void onReceive(Context context, Intent intent) {
	    }
	  }

	  /**
	   * Broadcasts a pause command to the stock music service, so music playback does not carry on
	   * while the voice note is captured.
	   */
	  private void pauseMusicPlayback() {
	    Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "pause");
	    KFChatActivity.this.sendBroadcast(i);
	  }
	  
	  /**
	   * Checks the preconditions in order: storage must be mounted, then there must be free space.
	   * Each failure sets sampleInterrupted, shows a toast through KFMainService and returns
	   * without touching the recorder.
	   */
	  private void startRecording(String fileName) {
	    timeCalculator.reset();
	    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	      sampleInterrupted = true;
	      errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_record_voice_insert_sdcard"));
          KFMainService.displayToast(errorMessage, null, false);
	    } else if (!timeCalculator.diskSpaceAvailable()) {
	      sampleInterrupted = true;
	      errorMessage = getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_record_voice_sdcard_full"));
	      KFMainService.displayToast(errorMessage, null, false);
	    } else {
	      pauseMusicPlayback();
	      // wideBand is fixed at false, so AMR_NB is always chosen and the recorder is told narrow
	      // band.
	      boolean wideBand = false;
	      int outputFileFormat;
	      if ("audio/amr".equals(outputMimeType)) {
	        timeCalculator.setBitRate(16384);
	        outputFileFormat = wideBand ? MediaRecorder.OutputFormat.AMR_WB : MediaRecorder.OutputFormat.AMR_NB;
	      } else {
	        throw new IllegalArgumentException("Invalid output file type requested");
	      }

	      // Passes the base name and the ".amr" extension separately; the upload in onTouch builds
	      // its path from the same base name plus ".amr".
	      recorder.startRecording(outputFileFormat, fileName, ".amr", wideBand, maxFileSize);

	      // Only a real limit is handed to the time calculator, and only after startRecording,
	      // because it needs the sample file the recorder just created.
	      if (maxFileSize != -1) {
	        timeCalculator.setFileSizeLimit(
	            recorder.sampleFile(), maxFileSize);
	      }
	    }
	  }

	/**
	 * The first amplitude sample is taken 100 ms after recording starts; later samples are
	 * scheduled by amplitudePoller itself.
	 */
	private void startVoiceRecording() {
		startRecording(voiceFileName);
        handler.postDelayed(amplitudePoller, 100);
	}

    /**
     * Used both when the button is released and when the gesture is cancelled. It removes the
     * poller first so no further reads hit the stopped recorder, then stops and resets the
     * recorder and restores the lowest amplitude icon.
     */
    private void cancelRecording() {
        handler.removeCallbacks(amplitudePoller);
        recorder.stop();
        recorder.reset();

    	voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
    }
    
    /**
     * Reposts itself every 100 ms until cancelRecording or onDestroy removes it.
     */
    Runnable amplitudePoller = new Runnable() {
        public void run() {
			double amplitude = recorder.getAmplitude();
			// Converts the raw amplitude to a ratio over 600 on a log scale. For example, 600
			// gives 0, which shows amp1; 1200 gives about 3.01, which shows amp4; 6000 gives 10,
			// which falls to the default.
			amplitude = (10.0 * Math.log10(amplitude / 600.0));
			updateAmplitudeIcon(amplitude);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * The value is truncated toward zero, and 0 through 6 select amp1 through amp7. Anything else,
     * including negative values from amplitudes under 600 and the negative infinity from an
     * amplitude of 0, takes the default branch, which also shows amp7.
     */
    private void updateAmplitudeIcon(double amplitude){
    	switch ((int)amplitude){
    		case 0:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
    			break;
    		case 1:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp2"));
    			break;
    		case 2:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp3"));
    			break;
    		case 3:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp4"));
    			break;
    		case 4:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp5"));
    			break;
    		case 5:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp6"));
    			break;
    		case 6:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
    			break;
    		default:
    			voiceRecordAmpView.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
    			break;
    	}
    }
    
	/**
	 * Must run after setContentView and after title has been read from the intent, because it
	 * looks up every view and writes the title text.
	 */
	private void initViews() {
		backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"));
		backButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
		titleView.setText(title);
		
		rightButton = (ImageButton) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn"));
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);

		messageListView = (KFPullToRefreshListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_message_content_listview"));
		// Returning false leaves the long click unconsumed, so nothing happens on a long press.
		messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				return false;
			}
		});
		messageListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling of the message list collapses both bottom panels.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					if (emotionLayout != null) {
						emotionLayout.setVisibility(View.GONE);
					}
					if (plusLayout != null) {
						plusLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}

		});
		messageListView.setOnRefreshListener(new KFPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// doInBackground does nothing, so the database read in onPostExecute runs on the
				// UI thread once the task is scheduled.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {


						// The offset is raised before the query. An empty or null result undoes
						// the increment, so the next pull asks for the same offset again.
						ArrayList olderMessages = messageHelper.getMessages(workgroup, ++startIndex, pageSize);
						if(null == olderMessages || olderMessages.size() <= 0){
							startIndex--;
						}
						else{
							// Older rows go to the front of the shared list; the adapter is re-set
							// after notifying.
							messages.addAll(0, olderMessages);
							chatAdapter.notifyDataSetChanged();
							messageListView.setAdapter(chatAdapter);
						}

						// Called on both branches, so the pull-to-refresh header is always
						// dismissed.
						messageListView.onRefreshComplete();
					}

				}.execute();
			}
		});
		
		showMenuButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu"));
		showMenuButton.setOnClickListener(this);

		hideMenuButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu"));
		hideMenuButton.setOnClickListener(this);
		
		voiceButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice"));
		voiceButton.setOnClickListener(this);
		
		inputEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_edittext"));
		// The watcher turns the plus button into a send button whenever the box holds text, and
		// onClick relies on that button text to pick send or panel toggle.
		inputEditText.addTextChangedListener(inputTextWatcher);

		recordVoiceButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"));
		// A touch listener rather than a click listener, because recording follows the press, move
		// and release of the finger.
		recordVoiceButton.setOnTouchListener(this);
		
		emotionButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn"));
		emotionButton.setOnClickListener(this);
		
		plusButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus"));
		plusButton.setOnClickListener(this);
		
        pickPictureButton = (ImageButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn"));
        pickPictureButton.setOnClickListener(this);
        
        takePictureButton = (ImageButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn"));
        takePictureButton.setOnClickListener(this);
        
        showFaqButton = (ImageButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn"));
        showFaqButton.setOnClickListener(this);
        
        inputBar = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_inputbar"));
        menuBar = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_menubar"));

		voiceRecordHintView = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hintview"));
		
		voiceRecordHintLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_layout"));
		voiceRecordHintCancelLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_cancel_layout"));
		voiceRecordAmpView = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_amp"));
		
		voiceRecordTextRecordLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_record_layout"));
		voiceRecordTextCancelLayout = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_cancel_layout"));
		
		
		emotionLayout = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_relativelayout"));
		// Each page of the emotion pager is one grid from KFEmotionMaps; onItemClick assumes 21
		// cells per page.
		emotionAdapter = new EmotionPagerAdapter(emotionMaps.getGridViewArrayList());

		emotionViewPager = (ViewPager)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_viewpager"));
		emotionViewPager.setAdapter(emotionAdapter);
		// The pager reports page changes to this activity, which moves the page indicator and
		// records currentPage.
		emotionViewPager.setOnPageChangeListener(this);
		
		pageIndicator1 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_1"));
		pageIndicator2 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_2"));
		pageIndicator3 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_3"));
		pageIndicator4 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_4"));
		pageIndicator5 = (ImageView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_5"));
		
		plusLayout = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_relativelayout"));
	}

    /**
     * Only the record button is handled. Press starts a named recording, release either drops it
     * or checks its length and uploads it, and a cancelled gesture just drops it. On every event,
     * the hint switches to the cancel style while the finger is above the button.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){

        if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn")){
            if(event.getAction() == MotionEvent.ACTION_UP){

                voiceRecordHintView.setVisibility(View.GONE);

                // Captured before cancelRecording so the time spent stopping the recorder is not
                // counted in the length.
                recordEndTime = System.currentTimeMillis();

                cancelRecording();

                // releasing above the button cancels the recording
                if(event.getY() < 0){
                    Toast.makeText(getApplicationContext(), "cancel", Toast.LENGTH_SHORT).show();
                }
                else{
                    // The cast applies to the millisecond difference, which is then divided by
                    // 1000. For example, 2999 ms gives 2 and is too short, 3000 ms gives 3 and is
                    // accepted, 60999 ms gives 60 and is accepted, and 61000 ms gives 61 and is
                    // too long.
                    recordSeconds = (int)(recordEndTime - recordStartTime) / 1000;

                    if(recordSeconds < 3){
                        KFLog.d("too short");
                        Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_record_voice_too_short")), Toast.LENGTH_SHORT).show();
                    }
                    else if(recordSeconds > 60){
                        KFLog.d("too long");
                        Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_record_voice_too_long")), Toast.LENGTH_SHORT).show();
                    }
                    else{

                        KFNetworkUtils kfNetworkUtils = new KFNetworkUtils();
                        // Uploads the voice file under the base name with ".amr" appended, along
                        // with the length in seconds, the workgroup and the user type.
                        kfNetworkUtils.new UploadFileTask(workgroup, userType, String.valueOf(recordSeconds), voiceFileName + ".amr", this)
                                .execute(KFFileUtils.getVoiceWritePath(voiceFileName + ".amr"));

                    }

                }

            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL){

                // A gesture taken away by the system is treated like releasing above the button:
                // the recording is dropped without an upload.
                voiceRecordHintView.setVisibility(View.GONE);

                cancelRecording();
            }
            else if(event.getAction() == MotionEvent.ACTION_DOWN){

                voiceRecordHintView.setVisibility(View.VISIBLE);

                recordStartTime = System.currentTimeMillis();

                // Builds the name from the username, the workgroup and a timestamp. The name is
                // stored in a field because the release event must upload the same file.
                voiceFileName = settingsManager.getUsername() + "_to_"
                        + workgroup + "_"
                        + KFUtils.getVoiceTimestamp();

                startVoiceRecording();
            }

            // Runs for every event, including moves, so the hint swaps between the record and
            // cancel styles as the finger crosses the top edge of the button.
            if(event.getY() < 0){
                voiceRecordHintLayout.setVisibility(View.GONE);
                voiceRecordHintCancelLayout.setVisibility(View.VISIBLE);
                voiceRecordTextRecordLayout.setVisibility(View.GONE);
                voiceRecordTextCancelLayout.setVisibility(View.VISIBLE);
            }
            else{
                voiceRecordHintLayout.setVisibility(View.VISIBLE);
                voiceRecordHintCancelLayout.setVisibility(View.GONE);
                voiceRecordTextRecordLayout.setVisibility(View.VISIBLE);
                voiceRecordTextCancelLayout.setVisibility(View.GONE);
            }
        }

        // Returning false lets the button's own touch handling run as well.
        return false;
    }

	/**
	 * Each branch compares the clicked view's id with an id resolved by name, so adding a button
	 * means adding both a listener in initViews and a branch here.
	 */
	@SuppressLint("ShowToast")
	@Override
	public void onClick(View view) {
		
		if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {			
			// Leaves the chat session before finishing, the same way a confirmed double back press
			// does.
			KFInterfaces.leaveChatSession(workgroup, XmppVCard.getNickname(), userType, this);
			finish();
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn")) {

			Intent intent = new Intent(KFChatActivity.this, KFSettingsActivity.class);
			intent.putExtra("workgroupname", workgroup);
			startActivity(intent);

		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu")) {
			// Swaps the input bar for the menu bar and closes both panels so none of them stays
			// open behind the menu.
			inputBar.setVisibility(View.GONE);
			menuBar.setVisibility(View.VISIBLE);
			
			plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice")) {
			// Showing the hold-to-record button hides the soft keyboard and both panels; pressing
			// again only hides the record button.
			if (recordVoiceButton.getVisibility() == View.GONE) {
				KFUtils.showSysSoftKeybord(this, false);

				recordVoiceButton.setVisibility(View.VISIBLE); 
				emotionLayout.setVisibility(View.GONE); 
				plusLayout.setVisibility(View.GONE);
			}
			else {
				recordVoiceButton.setVisibility(View.GONE);
			}
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn")) {
			KFLog.d("recordvoice button clicked");
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn")) {
			if (emotionLayout.getVisibility()==View.GONE) {
				KFUtils.showSysSoftKeybord(this, false);
				
				emotionLayout.setVisibility(View.VISIBLE); 
				plusLayout.setVisibility(View.GONE);
			}
			else {

				emotionLayout.setVisibility(View.GONE);
			}
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus")) {
			// the plus button turns into a send button while there is text to send
			if (plusButton.getText().length()>0) {
				
				// When offline, the typed text stays in the box, a toast asks the user to retry,
				// and a visitor login is started; nothing is sent or stored.
				if(!XmppBuddies.isConnected()){
	        		Toast.makeText(getApplicationContext(), getString(KFResUtil.getResofR(this).getString("zaltetro_offline_send_again_later")), Toast.LENGTH_LONG).show();
	        		
                	KFInterfaces.visitorLogin(this);
	        		return;
	        	}
				
				String text = inputEditText.getText().toString();
				// The converted text, not the raw box content, is what gets sent, stored and
				// shown.
				text = KFExpressionUtil.faceToCN(this, text);
				
				KFTools.sendMessage(workgroup, text, userType, this);
				
				// Stored with flag 1 for outgoing rows; received rows are stored with 0, matching
				// the setSend values on the entities.
				messageHelper.addMessage(workgroup, text, 1);
				
				KFChatEntity entity = new KFChatEntity();
				entity.setDate(KFUtils.getDate());
				entity.setSend(1);
				entity.setText(text);
				messages.add(entity);
				
				chatAdapter.notifyDataSetChanged();
				
				messageListView.setSelection(messageListView.getCount() - 1);
				
				// Clearing the box fires the watcher, which turns the send button back into the
				// plus button.
				inputEditText.setText("");
				
			}
			else {
				if (plusLayout.getVisibility()==View.GONE) {
					KFUtils.showSysSoftKeybord(this, false);
					
					plusLayout.setVisibility(View.VISIBLE);
					emotionLayout.setVisibility(View.GONE); 
				}
				else {
					plusLayout.setVisibility(View.GONE);
				}
			}
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu")) {

			inputBar.setVisibility(View.VISIBLE);
			menuBar.setVisibility(View.GONE);
			
			plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
		}
		
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")) {

			pickPicture();
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")) {
			
			takePicture();
		}
		else if (view.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")) {

			openFaq();
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Only the first event of a key press counts, so holding back does not trigger the exit.
    	// For example, presses 1500 ms apart leave the chat; presses 2500 ms apart show the toast
    	// twice.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
        	long currentTime = System.currentTimeMillis();
            if((currentTime - lastBackPressTime) >= backPressInterval){
            	Toast.makeText(this, this.getString(KFResUtil.getResofR(this).getString("zaltetro_backkeypressed_toast")), Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentTime;
            }
            else{
            	KFInterfaces.leaveChatSession(workgroup, XmppVCard.getNickname(), userType, this);
        		finish();
            }
        }
        return false;
    }
 
	/**
	 * Only afterTextChanged does work: nonempty text gives the button the send drawable and label,
	 * and empty text gives it the plus drawable and an empty label.
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			if(s.length() > 0) {
				plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_btn_send"));
				plusButton.setText(getResources().getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_send")));
				
			}
			else{
				plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_btn_plus"));
				plusButton.setText("");
				
			}
		}
	};
	
	
	/**
	 * Each handled action adds a row as received (send 0) and scrolls to the end. The chat and
	 * queue rows are also stored, a rating request opens the rating dialog, and a session close
	 * stores a shutdown row and ends the screen.
	 */
	private BroadcastReceiver workgroupReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED".equals(intent.getAction())){
	    		
	    		// An incoming chat message is added and stored without an empty check, unlike the
	    		// queue-status branch below.
	    		String message = intent.getStringExtra("message");
	    		
	    		KFChatEntity entity = new KFChatEntity();
	    		entity.setDate(KFUtils.getDate());
				entity.setSend(0);
				entity.setText(message);
				messages.add(entity);
				
				messageHelper.addMessage(workgroup, message, 0);
				
				chatAdapter.notifyDataSetChanged();
				messageListView.setSelection(messageListView.getCount() - 1);
				
	    	}
	    	else if ("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED".equals(intent.getAction())){
	    		
	    		String message = intent.getStringExtra("message");
	    		// Empty or missing queue-status text is ignored, so no blank rows are added.
	    		if(message != null && message.length()>0){
	    			KFChatEntity entity = new KFChatEntity();
		    		entity.setDate(KFUtils.getDate());
					entity.setSend(0);
					entity.setText(message);
					messages.add(entity);
					
					messageHelper.addMessage(workgroup, message, 0);
					
					chatAdapter.notifyDataSetChanged();
					messageListView.setSelection(messageListView.getCount() - 1);
	    		}
	    	}

            else if ("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE".equals(intent.getAction())){
                showCommentDialog(intent.getStringExtra("agent"));
            }
            else if("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION".equals(intent.getAction())){
                // The shutdown row is added and stored just before finish(), so it appears in the
                // stored history the next time this chat is opened.
                String text = getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_shutdown_message"));
                KFChatEntity entity= new KFChatEntity();
                entity.setText(text);
                entity.setDate(KFUtils.getDate());
                entity.setSend(0);
                messages.add(entity);
                chatAdapter.notifyDataSetChanged();
                messageHelper.addMessage(workgroup, text, 0);
                finish();
            }
	    	
	    }

	};

	/**
	 * Request code 2 marks a gallery pick in onActivityResult.
	 */
	private void pickPicture() {

		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(intent, 2);

	}

	/**
	 * Inserts an empty image row into MediaStore to get a Uri, and passes it as EXTRA_OUTPUT so
	 * the camera writes the full photo there; request code 1 marks a camera result.
	 */
	private void takePicture() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, 1);

		}
		else{
			// Shown when external storage is not mounted; no camera intent is started.
			Toast.makeText(getApplicationContext(), "内存卡不存在", Toast.LENGTH_LONG).show();
		}

	}

	private void openFaq() {

        Intent intent = new Intent(KFChatActivity.this, KFFAQActivity.class);
        intent.putExtra("workgroupname", workgroup);
        startActivity(intent);

	}
	
	/**
	 * Only RESULT_OK is handled; a cancelled pick or capture does nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == Activity.RESULT_OK) {
			// Reset so a path from an earlier result is never uploaded again.
			picturePath = null;

			// For a gallery pick, the Uri comes from the returned intent. For a camera capture,
			// the Uri saved in takePicture is used, because the camera writes into it and returns
			// no data.
			if(requestCode == 2) {
				KFLog.d("SELECT_PIC_BY_PICK_PHOTO");

				if(data == null) {  
					Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;  
				}  

				imageUri = data.getData();  
				if(imageUri == null ){  
					Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;  
				}  
			}
			else if(requestCode == 1) {
				KFLog.d("SELECT_PIC_BY_TAKE_PHOTO");
			}

			// Resolves the content Uri to a file path through the MediaStore DATA column, since
			// the upload task takes a path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };  
			Cursor cursor = managedQuery(imageUri,  
					filePathColumn, null, null, null);  
			if(cursor != null) {  
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);  
				cursor.moveToFirst();  
				picturePath = cursor.getString(columnIndex);  
			}  

			// A null path, whether from a missing cursor or an empty column, shows an error toast
			// instead of uploading.
			if(picturePath != null){
				KFLog.d("picturePath:" + picturePath);

				KFNetworkUtils kfNetworkUtils = new KFNetworkUtils();
				kfNetworkUtils.new UploadImageTask(workgroup, userType, this)
                        .execute(picturePath);

			}
			else{
				Toast.makeText(getApplicationContext(), "选择文件不正确!", Toast.LENGTH_LONG).show();
			}


		}

	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
		// Stored before the indicators change so that grid clicks on this page map to the right
		// emotion index.
		currentPage = position;
		
		// Exactly one of the five indicators is drawn active for pages 0 to 4.
		switch(position){
		case 0:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			break;
		case 1:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			break;
		case 2:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			break;
		case 3:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			break;
		case 4:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			break;
		// Any other position lights the first indicator, as for page 0.
		default:
			pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
			pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Turns a cell into a global index. For example, page 1, cell 5 gives 26.
		int emotionNum = currentPage*21+position;
		
		// the last cell of every 21-cell page is the delete key
		if((emotionNum+1)%21==0){
			int selection = inputEditText.getSelectionStart();
			Editable editable = inputEditText.getText();
			
			// getSelectionStart is -1 when there is no cursor, and then nothing is deleted.
			if(selection >= 0 ) {
				
				int key_len = 0;
				
				// Every inserted emotion key is 13 characters: the 9-character "zaltetro_" prefix
				// plus f and three digits. If the 13 characters before the cursor start with the
				// prefix, the whole key is removed; otherwise one character is removed.
				if((selection-13)>=0){
					
					char[] tmp = new char[13];
					
					editable.getChars(selection-13, selection, tmp, 0);
						 
					if (String.valueOf(tmp).startsWith("zaltetro_")){
						key_len = 13;
						editable.delete(selection - key_len, selection);
					} else {
						key_len = 1;
						editable.delete(selection - key_len, selection);
					}			
					
				} else if (selection > 0) {

					// With fewer than 13 characters before the cursor, one character is removed;
					// at position 0 nothing is removed.
					key_len = 1;
					editable.delete(selection - key_len, selection);
					
				}
			}
			
		}else{
			
			// Pads the one-based number to three digits so the key is always 13 characters long.
			// For example, index 0 gives zaltetro_f001, index 9 gives zaltetro_f010, and index 99
			// gives zaltetro_f100.
			String key = "";
		    if (emotionNum < 9){
		    	key = "zaltetro_f00" + (emotionNum + 1);
		    } else if (emotionNum < 99) {
		    	key = "zaltetro_f0" + (emotionNum + 1);
		    } else {
		    	key = "zaltetro_f" + (emotionNum + 1);
		    }  

			// Indexes emotionResIds with the same global index used for the key.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),emotionMaps.emotionResIds[emotionNum]);
			
			ImageSpan imageSpan = new ImageSpan(getApplicationContext(), bitmap);
			SpannableString spannableString = new SpannableString(key);
			// The image span covers the whole key, so the user sees the picture while the text
			// keeps the key that faceToCN later converts and the delete branch recognizes.
			spannableString.setSpan(imageSpan, 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						 	
			inputEditText.append(spannableString);   
		} 
		
	}

    @Override
    public void onStateChanged(int state){

    }

    @Override
    public void onError(int error){

    }

    /**
     * The null check prevents a second registration of the same receiver. The file data scheme is
     * needed because the media mount and eject broadcasts carry a file Uri and would not match a
     * filter without it.
     */
    private void registerMediaReceiver() {
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mediaReceiver, iFilter);
        }
    }

    /**
     * Shows three choices that map to the ratings good, normal and bad; each one goes through
     * submitRating, which closes the chat.
     */
    final void showCommentDialog(final String agentName){
        new AlertDialog.Builder(this)
                .setIcon(17301514)
                .setTitle(getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_title")))
                .setMessage(getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_description")))


                .setPositiveButton(getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_good")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        submitRating(agentName, "good");
                    }
                })


                .setNeutralButton(getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_ok")),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        submitRating(agentName, "normal");
                    }
                })


                .setNegativeButton(getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_bad")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submitRating(agentName, "bad");
                    }
                }).show();
    }

    /**
     * Thanks the user, sends the rating for the agent in this workgroup through XmppWorkgroup, and
     * then finishes the activity.
     */
    final void submitRating(String agentName, String rating){

        Toast.makeText(this, getResources().getString(KFResUtil.getResofR(this).getString("zaltetro_comment_thanks")), Toast.LENGTH_SHORT).show();

        XmppWorkgroup.getInstance(this).rateAgent(workgroup, agentName, rating);

        finish();

    }
	
}
