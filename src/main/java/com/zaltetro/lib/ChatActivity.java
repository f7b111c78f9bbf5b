/*
 * Runs one chat screen with the contact whose JID arrives in the launching intent. onResume reads
 * the username and contact from that intent, loads stored history into the list, prepares a
 * LoginTask and binds to AppService. onPause unbinds and drops the connection, chat and task
 * references, so every resume starts that setup again. Typed text goes out through sendMessage
 * with emoji codes swapped for names, while the unchanged text is stored and shown locally. Voice
 * notes are driven from onTouchEvent as a two-state recorder that saves an .amr file, stores it as
 * a message and hands its path to UploadFileTask. Pictures go through a source dialog and
 * onActivityResult to PickPictureTask.
 */
package com.zaltetro.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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

import com.zaltetro.lib.service.AppService;
import com.zaltetro.lib.service.Contact;
import com.zaltetro.lib.service.FaceTable;
import com.zaltetro.lib.service.UsernameAndKefu;
import com.zaltetro.lib.service.XmppFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class ChatActivity extends Activity implements OnClickListener{

	/**
	 * Also used as the log tag by LoginTask and UploadFileTask.
	 */
	static final String TAG = ChatActivity.class.getSimpleName();
	Button sendButton;
	EditText inputEditText;
	XmppFacade xmppFacade;
	Contact contact;
	ChatManager chatManager;
	/**
	 * Created by LoginTask after a successful login and used by sendMessage and UploadFileTask to
	 * send; onPause sets it back to null together with chatManager and xmppFacade.
	 */
	Chat chat;
	/**
	 * Built in onResume only while null; onPause clears it, so each resume builds a fresh task.
	 */
	AsyncTask loginTask;
	
	ListView listView;
	ChatMessageAdapter messageAdapter;
	String contactName;
	
	/**
	 * The same list object is held by messageAdapter, so adding to it and calling
	 * notifyDataSetChanged is how new rows appear; onResume replaces it with a fresh query each
	 * time.
	 */
	List messages;
	
	Vibrator vibrator;
	
	TextView voiceButton;
	ImageView popUpButton;
	View	popupView;
	private ImageView volumeImage;
	private ImageView micImage;
	private ImageView cancelImage;
	private LinearLayout cancelLayout;
	VoiceRecorder	voiceRecorder;
	
	/**
	 * sendMessage refuses to send while this is false, onResume binds only while it is false, and
	 * onPause unbinds only while it is true and then clears it.
	 */
	boolean connected = false;
	
	/**
	 * onTouchEvent ignores every touch for recording purposes unless this is true.
	 */
	boolean recording = false;
	/**
	 * 1 means waiting for a press and 2 means a recording is running; a press moves 1 to 2 and
	 * every handled release returns it to 1.
	 */
	private int recordState = 1;
	/**
	 * Built from the press time, e.g. 123456789.amr; it is the stored message content and, under
	 * the external storage root, the path deleted on cancel and uploaded on success.
	 */
	private String voiceFileName;
	
	private long startTime;
	private long endTime;
	
	boolean voiceTooShort = false;

	LinearLayout voiceRecordingHint;
	LinearLayout voiceLoadingHint;
	LinearLayout voiceTooShortHint;
	
	private ImageView typeNormalButton;
	private ImageView typeFocusedButton;
	
	private ImageView emojiButton;
	private ImageView pictureButton;
	
	private LinearLayout extendFunsLayout;
	
	private ViewPager viewPager;
	
	//extend face message
	ArrayList pageViews;
	/**
	 * The faceIds arrays are the same array objects as faceResIds, not copies; the faceNames
	 * arrays come from FaceTable and line up with them by position.
	 */
	int[] faceIds1;
	String[] faceNames1;
	int[] faceIds2;
	String[] faceNames2;
	int[] faceIds3;
	String[] faceNames3;
	
	ImageView page0Select;
	ImageView page1Select;
	ImageView page2Select;

	private GridView faceGrid1;
	GridView faceGrid2;
	GridView faceGrid3;
	
	private LinearLayout pageSelectLayout;
	
	public int[] faceResIds1;
	public int[] faceResIds2;
	public int[] faceResIds3;
	
    RelativeLayout bottomLayout;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so every task
	 * posted through it runs on the main thread and may touch views.
	 */
	Handler  handler = new Handler();
	
	private Button  backButton;
	private ImageButton rightButton;
	private TextView chatTitle;

	/**
	 * Stays empty until onResume reads it from the intent extra.
	 */
	String  username = "";
	
	String savedText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layouts, views, drawables and strings are looked up by resource name at run time through
		// ResourceHelper rather than through compiled constants; every lookup in this class
		// follows that pattern.
		setContentView(getLayoutInflater().inflate(ResourceHelper.getInstance(this).getLayoutId("zaltetro_activity_chat"), null)); 		
		
		Log.d(TAG, "ChatActivity.onCreate");
		
		this.sendButton = (Button) findViewById(ResourceHelper.getInstance(this).getViewId("btn_send"));
		this.sendButton.setOnClickListener(this);
		
		backButton = (Button) findViewById(ResourceHelper.getInstance(this).getViewId("btn_back"));
		backButton.setOnClickListener(this);
		
		rightButton = (ImageButton) findViewById(ResourceHelper.getInstance(this).getViewId("right_btn"));
		rightButton.setOnClickListener(this);
		
		chatTitle = (TextView) findViewById(ResourceHelper.getInstance(this).getViewId("chat_name"));
		
		this.listView = (ListView) findViewById(ResourceHelper.getInstance(this).getViewId("listview"));
		this.inputEditText = (EditText) findViewById(ResourceHelper.getInstance(this).getViewId("et_sendmessage"));	
		
		this.popUpButton = (ImageView) findViewById(ResourceHelper.getInstance(this).getViewId("ivPopUp"));
		popUpButton.setOnClickListener(this);
		this.volumeImage = (ImageView) findViewById(ResourceHelper.getInstance(this).getViewId("volume"));

		this.popupView = findViewById(ResourceHelper.getInstance(this).getViewId("rcChat_popup"));
		
		micImage= (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("img1"));
		cancelImage= (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("sc_img1"));
		cancelLayout= (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("del_re"));
		
		this.voiceRecordingHint = (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("voice_rcd_hint_rcding"));
		this.voiceLoadingHint = (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("voice_rcd_hint_loading"));
		this.voiceTooShortHint = (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("voice_rcd_hint_tooshort"));
		
		this.voiceRecorder = new VoiceRecorder();
		this.voiceButton = (TextView) findViewById(ResourceHelper.getInstance(this).getViewId("btn_rcd"));
		
		bottomLayout = (RelativeLayout)findViewById(ResourceHelper.getInstance(this).getViewId("btn_bottom"));
		
		typeNormalButton = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("type_select_normal_btn"));
		typeNormalButton.setOnClickListener(this);
		
		typeFocusedButton = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("type_select_focused_btn"));
		typeFocusedButton.setOnClickListener(this);
		
		emojiButton = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("chatting_biaoqing_btn"));
		emojiButton.setOnClickListener(this);
		
		pictureButton = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("chatting_picture_btn"));
		pictureButton.setOnClickListener(this);
		
        // A view keeps only one click listener, so this replaces the activity listener set on
        // popUpButton earlier; its clicks never reach onClick.
        popUpButton.setOnClickListener(new ToggleInputModeListener(this));
        voiceButton.setOnTouchListener(new NoOpTouchListener(this));
		
        extendFunsLayout = (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("extendFuns_select"));
        
        this.pageSelectLayout = (LinearLayout)findViewById(ResourceHelper.getInstance(this).getViewId("page_select"));
        
		page0Select = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("page0_select"));
		page1Select = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("page1_select"));
		page2Select = (ImageView)findViewById(ResourceHelper.getInstance(this).getViewId("page2_select"));
        
		// Each face array holds 24 drawable ids in code order: f000 to f023 here, f024 to f047 and
		// f048 to f071 below, so index i of a page matches index i of the matching FaceTable
		// array.
		faceResIds1 = new int[] {
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f000"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f001"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f002"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f003"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f004"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f005"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f006"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f007"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f008"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f009"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f010"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f011"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f012"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f013"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f014"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f015"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f016"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f017"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f018"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f019"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f020"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f021"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f022"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f023")
        	};
        
		faceResIds2 = new int[] {
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f024"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f025"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f026"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f027"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f028"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f029"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f030"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f031"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f032"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f033"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f034"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f035"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f036"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f037"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f038"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f039"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f040"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f041"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f042"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f043"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f044"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f045"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f046"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f047")
        	};
		
		faceResIds3 = new int[] {
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f048"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f049"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f050"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f051"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f052"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f053"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f054"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f055"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f056"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f057"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f058"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f059"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f060"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f061"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f062"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f063"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f064"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f065"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f066"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f067"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f068"),
        		ResourceHelper.getInstance(this).getDrawableId("zaltetro_f069"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f070"), ResourceHelper.getInstance(this).getDrawableId("zaltetro_f071")
        	};
		
		faceIds1 = faceResIds1;
		faceNames1 = FaceTable.faceCodes0To23;
		
		faceIds2 = faceResIds2;
		faceNames2 = FaceTable.faceCodes24To47;
		
		faceIds3 = faceResIds3;		
		faceNames3 = FaceTable.faceCodes48To71;
		
        // Must be found before initFaceViews runs, because that method sets the pager's adapter
        // and page listener.
        this.viewPager = (ViewPager) findViewById(ResourceHelper.getInstance(this).getViewId("viewpager"));
		
		initFaceViews();
	}
	
	//initialize the face pages of the view pager
	private void initFaceViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Pages are added in order, so grid 1 is page 0, grid 2 page 1 and grid 3 page 2, matching
		// the three page indicator images.
		pageViews = new ArrayList();
				
		faceGrid1 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).getLayoutId("zaltetro_face_grid1"), null);
		List listItems = new ArrayList();		
		// The loop count must not exceed faceIds1.length, which is 24, or the array read throws.
		int pagersLength1 = 24;
		for (int i = 0; i < pagersLength1; i++) {
			// Each map holds one entry, the drawable id under key "image", which the adapter below
			// reads.
			Map listItem = new HashMap();
			listItem.put("image", faceIds1[i]);
			listItems.add(listItem);
		}

		// SimpleAdapter copies each map's "image" value into the view with id "image" in the cell
		// layout; an Integer value is applied to an ImageView as an image resource id.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				ResourceHelper.getInstance(this).getLayoutId("zaltetro_singleexpression"), new String[] { "image" },
				new int[] { ResourceHelper.getInstance(this).getViewId("image") });
		
		faceGrid1.setAdapter(simpleAdapter);		
		faceGrid1.setOnItemClickListener(new EmojiClickListener(this));
		pageViews.add(faceGrid1);
		
		faceGrid2 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).getLayoutId("zaltetro_face_grid2"), null);
		pageViews.add(faceGrid2);
		
		faceGrid3 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).getLayoutId("zaltetro_face_grid3"), null);
		pageViews.add(faceGrid3);

		System.out.println("GridView的长度 = " + pageViews.size());
		
		// Built only after pageViews is complete.
		EmojiPagerAdapter2 pagerAdapter = new EmojiPagerAdapter2(this); 
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ExpressionPageListener(this));
	}

	@Override
	public void onClick(View v) {
		// The view id is compared against ids resolved by name on each click, since no compiled id
		// constants are used.
		if (v.getId() == ResourceHelper.getInstance(this).getViewId("btn_back")) {
			this.finish();
		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("btn_send"))
		{
			this.sendMessage();
		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("right_btn"))
		{
    		this.showClearDialog();
		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("type_select_normal_btn"))
		{
			// The keyboard is hidden before the extended functions panel is shown, and the two
			// type buttons swap so that only one is visible.
			toggleInputMethod(false);
			typeNormalButton.setVisibility(View.GONE);
			typeFocusedButton.setVisibility(View.VISIBLE);
			extendFunsLayout.setVisibility(View.VISIBLE);

		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("type_select_focused_btn"))
		{
			toggleInputMethod(true);
			typeNormalButton.setVisibility(View.VISIBLE);
			typeFocusedButton.setVisibility(View.GONE);
			// The emoji pager is hidden as well, so switching back to the keyboard closes every
			// panel below the input box.
			viewPager.setVisibility(View.GONE);
			
			extendFunsLayout.setVisibility(View.GONE);
		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("chatting_biaoqing_btn"))
		{
			// The emoji button swaps the extended functions panel for the emoji pager and its page
			// indicators.
			extendFunsLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			pageSelectLayout.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == ResourceHelper.getInstance(this).getViewId("chatting_picture_btn"))
		{
			Log.d(TAG, "uploadPicture");
			CharSequence[] sources = {"手机相册", "手机拍照"};
			showPictureSourceDialog(sources);
		}
	}	

	/**
	 * One instance is kept for the activity's lifetime so that unbindService receives the same
	 * object that bindService was given.
	 */
	private ServiceConnection serviceConnection = new XmppServiceConnection(this);
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "ChatActivity.onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "ChatActivity.onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "ChatActivity.onResume");
		
		// The launching intent must carry this extra, since getKefuJID is called on the result
		// without a null check.
		UsernameAndKefu temp  = (UsernameAndKefu) getIntent().getSerializableExtra("com.zaltetro.lib.username.serialize");
		contact  = new Contact(temp.getKefuJID());
		username = temp.getUsername();
		Log.d(TAG, username);
		
		// StringUtils.parseName keeps the part before '@', e.g. "name@host/res" gives "name"; the
		// same value names the title, the history query and the saved messages.
		this.chatTitle.setText(StringUtils.parseName(contact.getDisplayName()));

		contactName = StringUtils.parseName(contact.getDisplayName());
		// History is reloaded and the adapter rebuilt on every resume, so the list always reflects
		// what MessageManager has stored.
		messages = MessageManager.getInstance(getApplicationContext()).queryMessages(StringUtils.parseName(contact.getDisplayName()));
		messageAdapter = new ChatMessageAdapter(this, messages);
		listView.setAdapter(messageAdapter);
		// Selecting the last row scrolls the list to the newest message.
		listView.setSelection(listView.getCount() - 1);
		
		// Only builds the task here; onPause clears it.
		if(null == loginTask){
			loginTask = new LoginTask(this, username);
		}

		//bind to the service
		if(!connected)
		{
			Intent bindIntent = new Intent(this, AppService.class);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		  
	}

	@Override
	protected void onPause() {
		super.onPause();
		
    	// unbindService throws IllegalArgumentException for a connection that is not bound, so it
    	// is called only while connected is true.
    	if(connected)
    	{
    		this.unbindService(this.serviceConnection);
    		connected = false;
    	}
    	
    	// Dropping these references means nothing from this pause is reused; the next resume
    	// rebuilds the login task and binds again.
    	xmppFacade = null;
    	chatManager = null;
    	chat = null;
    	loginTask = null;
				
		Log.d(TAG, "ChatActivity.onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Log.d(TAG, "ChatActivity.onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "ChatActivity.onDestroy");
	}
	
    /**
     * Swaps each emoji code in the text for its display name from FaceTable and returns the new
     * string; the input is left unchanged.
     */
    protected String replaceFaceCodes(String s)
    {
		// Matches the prefix followed by 0 and two digits (f000 to f099) or f100 to f107, in any
		// letter case.
		Pattern patternQq = Pattern.compile("zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]",
				Pattern.CASE_INSENSITIVE);
		String f = s;
		Matcher m = patternQq.matcher(f);
		// The matcher scans the original text while replacements go into f; String.replace swaps
		// every copy of a code at its first match, so later matches of the same code change
		// nothing.
		while (m.find()) {
			String key = m.group();
			String cnStr = "";

			Log.d(TAG, "faceToCN: " + key);
			if (m.start() < 0)
				continue;

			int faceIndex = 0;
			// The prefix is 10 characters, so "zaltetro_f025" gives "025", which parses to 25 and
			// picks faceNames24To47[1].
			String fStr = key.length() > 0 ? key.substring(10) : "";

			try {
				faceIndex = Integer.parseInt(fStr);
			} catch (NumberFormatException ex) {
				System.out.println(ex);
			}
			
			// Matched codes from 72 up fall through every branch and stay in the text.
			if (faceIndex < 24)
			{
				cnStr = FaceTable.faceNames0To23[faceIndex];
				f = f.replace(key, cnStr);
			}
			else if (faceIndex >=24 && faceIndex < 48) {
				cnStr = FaceTable.faceNames24To47[faceIndex - 24];
				f = f.replace(key, cnStr);
			} 
			else if (faceIndex >=48 && faceIndex < 72) {
				cnStr = FaceTable.faceNames48To71[faceIndex - 48];
				f = f.replace(key, cnStr);
			}			
			Log.d(TAG, "after replacement, cnStr:" + cnStr + " face:" + f + " key:" + key);
		}
		return f;

    }
	
	protected void sendMessage()
	{
		// Without a connection the user sees a toast and the text stays in the input box, neither
		// sent nor stored.
		if(!this.connected)
		{
    		Toast.makeText(ChatActivity.this, ResourceHelper.getInstance(this).getStringId("zaltetro_not_connected"), Toast.LENGTH_LONG).show();
    		return;
		}
		
		// Only non-empty text is sent; an XMPPException is printed, and the text is still stored
		// and shown below.
		if (!"".equals(inputEditText.getText().toString())) {
			
			String face = inputEditText.getText().toString();
			String f = replaceFaceCodes(face);
			
			try {
				chat.sendMessage(f);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		// The stored and displayed copy is the raw input with its codes, not the replaced text;
		// type 1 and the fixed sender mark it as outgoing, and the box is cleared only after
		// storing.
		String c = inputEditText.getText().toString();
		if(c.length() > 0)
		{
			MessageManager.getInstance(getApplicationContext()).saveMessage(contactName, c, 1);
			ChatMessage cMessage = new ChatMessage();
			cMessage.setTime(Utils.getCurrentTime());
			cMessage.setSender("我");
			cMessage.setType(1);
			cMessage.setContent(c);
			messages.add(cMessage);
			messageAdapter.notifyDataSetChanged();
			inputEditText.setText("");
			listView.setSelection(listView.getCount() - 1);
		}
	}
	
	protected void showClearDialog()
	{
		// The positive button hands the clearing to ClearHistoryListener2; the negative button has
		// no listener and only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("确认清空聊天记录?")
				.setPositiveButton("确定", new ClearHistoryListener2(ChatActivity.this))
				.setNegativeButton("取消", null).create();
		dialog.show();
	}
	
	//---------------Recoding functions-------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives only touches that no view consumed; positions are compared with
		// view corners from getLocationInWindow.
		Log.d(TAG, "onTouchEvent");

		int[] location = new int[2];
		int[] location1 = new int[2];
		
		// With no external storage directory the touch is reported unhandled, since the voice file
		// lives there.
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
			return false;
		}

		// Nothing below runs unless recording is true, so the super call at the end handles all
		// other touches.
		if (recording) {
			System.out.println("1");
			voiceButton.getLocationInWindow(location);
			int button_y = location[1];
			int button_x = location[0];
			
			cancelLayout.getLocationInWindow(location1);
			int cancel_y = location1[1];
			int cancel_x = location1[0];
			
			if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return false;
				}
				System.out.println("2");
				// A press starts recording only when it lands below and to the right of the record
				// button's top-left corner.
				if (event.getY() > button_y && event.getX() > button_x) {
					System.out.println("3");
					voiceButton.setBackgroundResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_voice_rcd_btn_pressed"));
					popupView.setVisibility(View.VISIBLE);
					voiceLoadingHint.setVisibility(View.VISIBLE);
					voiceRecordingHint.setVisibility(View.GONE);
					voiceTooShortHint.setVisibility(View.GONE);
					
					// The loading hint shows at once and ShowVoiceTask runs 300 ms later.
					handler.postDelayed(new ShowVoiceTask(this), 300);

					micImage.setVisibility(View.VISIBLE);
					cancelLayout.setVisibility(View.GONE);
					
					// elapsedRealtime serves both as the start of the duration and as the file
					// name, so each press gets a new file.
					startTime = SystemClock.elapsedRealtime();
					Log.d(TAG, "startVoiceT:" + String.valueOf(startTime));
					
					voiceFileName = startTime + ".amr";
					startVoiceRecording(voiceFileName);
					
					recordState = 2;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {
				System.out.println("4");
				voiceButton.setBackgroundResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_voice_rcd_btn_nor"));

				// A release inside cancelLayout's bounds cancels: recording stops, the partly
				// written file is deleted and no message is stored.
				if (event.getY() >= cancel_y && event.getY() <= cancel_y + cancelLayout.getHeight() && event.getX() >= cancel_x && event.getX() <= cancel_x + cancelLayout.getWidth()) {
					popupView.setVisibility(View.GONE);
					
					micImage.setVisibility(View.VISIBLE);
					cancelLayout.setVisibility(View.GONE);
					
					stopVoiceRecording();
					
					recordState = 1;
					File file = new File(Environment.getExternalStorageDirectory() +
							"/" + voiceFileName);
					if(file.exists())
					{
						file.delete();
					}
					
				} else {
					voiceRecordingHint.setVisibility(View.GONE);
					stopVoiceRecording();
					endTime = SystemClock.elapsedRealtime();
					Log.d(TAG, "endVoiceT:" + String.valueOf(endTime));
					
					recordState = 1;				
					
					// The duration is in units of 10 ms, e.g. a hold of 1,530 ms gives 153;
					// anything under 10 ms gives 0 and is treated as too short.
					int time = (int) ((endTime - startTime) / 10);
					Log.d(TAG, "time:" + String.valueOf(time));
					if (time < 1) {
						voiceTooShort = true;
						voiceLoadingHint.setVisibility(View.GONE);
						voiceRecordingHint.setVisibility(View.GONE);
						voiceTooShortHint.setVisibility(View.VISIBLE);
						
						// ResetInputTask runs after 500 ms, and returning false here skips the
						// cancel-area handling below.
						handler.postDelayed(new ResetInputTask(this), 500);					
								
						return false;
					}
					
					// The stored and shown message carries the file name as content and the
					// duration as its extra value.
					MessageManager.getInstance(getApplicationContext()).saveVoiceMessage(contactName, voiceFileName, String.valueOf(time), 1);
					ChatMessage cMessage = new ChatMessage();
					cMessage.setTime(Utils.getCurrentTime());
					cMessage.setSender("我");
					cMessage.setType(1);
					cMessage.setExtra(String.valueOf(time));
					cMessage.setContent(voiceFileName);
					messages.add(cMessage);
					messageAdapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);

					popupView.setVisibility(View.GONE);
					
					//upload voice file.
					UploadFileTask task = new UploadFileTask(this);
					task.execute(Environment.getExternalStorageDirectory() +
							"/" + voiceFileName);
					
				}
			}
			
			// This runs for every recording touch, so moving above the button's top edge shows the
			// cancel area, and entering its bounds highlights it and starts its animations.
			if (event.getY() < button_y) {// touch moved above the record button
				System.out.println("5");
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this, ResourceHelper.getInstance(this).getAnimId("zaltetro_cancel_rc"));
				Animation mLitteAnimation1 = AnimationUtils.loadAnimation(this, ResourceHelper.getInstance(this).getAnimId("zaltetro_cancel_rc2"));
				
				micImage.setVisibility(View.GONE);
				cancelLayout.setVisibility(View.VISIBLE);
				cancelLayout.setBackgroundResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_voice_rcd_cancel_bg"));

				if (event.getY() >= cancel_y && event.getY() <= cancel_y + cancelLayout.getHeight() && event.getX() >= cancel_x && event.getX() <= cancel_x + cancelLayout.getWidth()) {
					cancelLayout.setBackgroundResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_voice_rcd_cancel_bg_focused"));
					cancelImage.startAnimation(mLitteAnimation);
					cancelImage.startAnimation(mLitteAnimation1);
				}
			} else {
				// Below the button's top edge the microphone returns and the cancel area is hidden
				// with its background cleared.
				micImage.setVisibility(View.VISIBLE);
				cancelLayout.setVisibility(View.GONE);
				cancelLayout.setBackgroundResource(0);
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Removed from the handler in stopVoiceRecording together with amplitudeTask.
	 */
	private Runnable voiceTimeoutTask = new RefreshTask(this);

	private void startVoiceRecording(String name) {
		voiceRecorder.startRecording(name);
		// The first amplitude update is posted 300 ms after recording starts.
		handler.postDelayed(amplitudeTask, 300);
	}

	final void stopVoiceRecording()	{
		// Pending tasks are removed before the recorder stops, so none of them runs against a
		// stopped recorder; the volume icon is then reset to its lowest level.
		handler.removeCallbacks(voiceTimeoutTask);
		handler.removeCallbacks(amplitudeTask);
		voiceRecorder.stopRecording();
		volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp1"));
	}

	Runnable amplitudeTask = new AmplitudeUpdateTask(this);
		
	/**
	 * The value is truncated to an int and every two levels share an icon, e.g. 4.7 becomes 4 and
	 * shows amp3; 12 and above, and any negative value, fall to the default amp7.
	 */
	void updateVolumeIcon(double a) {
		switch ((int)a) {
		case 0:
		case 1:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp1"));
			break;
		case 2:
		case 3:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp2"));
			break;
		case 4:
		case 5:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp3"));
			break;
		case 6:
		case 7:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp4"));
			break;
		case 8:
		case 9:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp5"));
			break;
		case 10:
		case 11:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp6"));
			break;
		default:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).getDrawableId("zaltetro_amp7"));
			break;
		}
	}
	
	private void toggleInputMethod(boolean toKeyboard) {
		InputMethodManager inputManager = (InputMethodManager) this .getSystemService(Context.INPUT_METHOD_SERVICE); 
		// true toggles the soft keyboard, and false hides it using the decor view's window token.
		if(toKeyboard) {
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	// Pick image
	public void showPictureSourceDialog(CharSequence[] stringArray) {
        // The item chosen in the list is passed to PictureSourceListener2.
        new AlertDialog.Builder(this)
        .setTitle("发送图片")
        .setIcon(17301514)
        .setItems(stringArray, new PictureSourceListener2(this))
        .create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		Log.d(TAG, "uploadPicture result returned");
         // -1 is Activity.RESULT_OK, so a cancelled or failed pick is ignored.
         if (resultCode != -1)
             return;
         
         PhotoMessageHandler2 h = new PhotoMessageHandler2(this);
         // The request code and returned intent go to PickPictureTask with PhotoMessageHandler2 as
         // its handler, and the task is started here rather than awaited.
         PickPictureTask task = new PickPictureTask(this, requestCode, imageReturnedIntent, h);
         task.start();
		
	}
	
	public void uploadFile(String name, String filePath)  {
		
                MessageLogHandler h = new MessageLogHandler(this);
	            // SendMessageTask gets the name, the path and a MessageLogHandler, and uploadFile
	            // returns as soon as the task is started.
	            SendMessageTask task = new SendMessageTask(this, name, filePath, h);
	            task.start();
	            
   }
	
	/**
	 * Copies the body of fileUrl to filePath, replacing any file already there; errors are printed
	 * and never thrown to the caller.
	 */
	public void downloadFile(String filePath, String fileUrl) 
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(fileUrl);
			conn = (HttpURLConnection) url.openConnection();
		    File file = new File(filePath);
		    is = conn.getInputStream();
		    if (file.exists())
		    	file.delete();
		    file.createNewFile();
		    
		    os = new FileOutputStream(file);
		    // Copies in 4 KB blocks until read returns -1 at the end of the stream.
		    byte[] bs = new byte[1024*4];
		    int len;
		    while ((len = is.read(bs))!=-1) {
		    	os.write(bs, 0, len);
		    }
		    os.flush();
		    os.close();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the streams are closed and the connection released even after
			// an exception.
			Utils.closeQuietly(os);
			Utils.closeQuietly(is);
			if (conn != null)
				conn.disconnect();
		}

	}

}
