/*
 * Runs a one-to-one chat screen. onResume reads the peer from the launching intent, loads stored
 * history into a list adapter and binds AppService; onPause unbinds and drops the chat objects.
 * Typed text has its emoji codes swapped for FaceTable names and is sent through the smack Chat,
 * then saved through MessageManager and appended to the shared messages list. Hold-to-record voice
 * capture runs from onTouchEvent with a two-state recordState and a self-reposting volume poll. A
 * background UploadFileTask posts each clip as multipart form data and sends the returned link as
 * a chat message. An emoji ViewPager, a picture-source dialog and a file download helper complete
 * the screen.
 */
package com.zaltetro.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * Acts as the click listener for its own buttons. Every view, layout, drawable, animation and
 * string id comes from a ResourceHelper lookup by resource name rather than from R constants.
 */
public class ChatViewActivity extends Activity implements OnClickListener
{
	/**
	 * Log tag taken from the class's simple name.
	 */
	final static String TAG = ChatViewActivity.class.getSimpleName();
	
	private Button sendButton;
	private Button backButton;
	private ImageButton rightButton;
	private TextView titleView;
	EditText inputEditText;
	ListView messageListView;

	/**
	 * Built in onResume over the very list held in messages, so any code that adds to or clears
	 * messages must call notifyDataSetChanged before the ListView shows the change.
	 */
	ChatMessageAdapter messageAdapter;
	/**
	 * Raw List returned by MessageManager.queryMessages and replaced on every onResume;
	 * sendMessage and the voice path append ChatMessage objects to it.
	 */
	List messages;
	
    /**
     * Set to null in onPause; code that can run after a pause must check chat for null, as
     * UploadFileTask.onPostExecute does.
     */
    ChatManager chatManager;
    Chat chat;
    
    /**
     * Peer built in onResume from the intent's kefu JID; the title, peerName and history key all
     * derive from its bare JID.
     */
    Contact contact;
    
    /**
     * Local part of the peer's bare JID as returned by StringUtils.parseName; used as the key for
     * loading, saving and deleting history.
     */
    String peerName;
    
    String lastMessage;
    
    XmppFacade xmppFacade;
    /**
     * Read by onResume, which binds only while it is false, and by sendMessage, which refuses to
     * send while it is false; onPause clears it after unbinding.
     */
    boolean connected = false;


    Vibrator vibrator;
    
    private String username="";


	TextView recordButton;
	RelativeLayout bottomBar;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * (hint delays, volume polling) run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	LinearLayout loadingHint;
	LinearLayout recordingHint;
	LinearLayout tooShortHint;
	
	private ImageView recordImage;
	private ImageView cancelAnimationView;
	VoiceRecorder voiceRecorder;
	View recordPopup;
	private LinearLayout deleteRecordArea;
	ImageView popUpButton;
	private ImageView volumeImage;
	
	/**
	 * Gates the whole recording branch of onTouchEvent; while it is false, touches go straight to
	 * the superclass.
	 */
	boolean holdToRecord = false;
	/**
	 * 1 means idle and 2 means a recording is running. ACTION_DOWN starts only from 1 and
	 * ACTION_UP stops only from 2, so a stray UP or a second DOWN cannot restart or double-stop
	 * the recorder.
	 */
	private int recordState=1;	
	/**
	 * Name of the current clip: the start time in milliseconds plus .amr. The delete and upload
	 * steps resolve it against the external storage root.
	 */
	private String voiceFileName;
	/**
	 * startTime and endTime hold System.currentTimeMillis values; their difference is the clip
	 * length used for the too-short check and the stored duration.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Shared by the two delayed runnables in onTouchEvent. While it is true, the 300 ms runnable
	 * leaves the too-short hint showing instead of switching to the recording hint, and the 500 ms
	 * runnable resets it.
	 */
	boolean tooShort = false;
	
	
	private ImageView typeNormalButton;
	private ImageView typeFocusedButton;
	private ImageView emojiButton;
	private ImageView pictureButton;
	private LinearLayout extendFunsLayout;
	private ViewPager facePager;
	
	/**
	 * Pages of the emoji ViewPager in display order; FaceAdapter reads positions straight from
	 * this list, so its order is the page order.
	 */
	ArrayList<View> faceViews;
	
	/**
	 * Per-page emoji icons and FaceTable codes, set in onCreate from the faceIdsPage arrays.
	 * initFaceViews indexes faceIconsPage1 from 0 to 23, so that array must hold at least 24
	 * entries.
	 */
	int[] faceIconsPage1;
	String[] faceNamesPage1;
	int[] faceIconsPage2;
	String[] faceNamesPage2;
	int[] faceIconsPage3;
	String[] faceNamesPage3;

	ImageView pageIndicator0;
	ImageView pageIndicator1;
	ImageView pageIndicator2;
	
	private GridView faceGrid1;
	GridView faceGrid2;
	GridView faceGrid3;
	
	private LinearLayout pageSelectLayout;
	
    /**
     * Drawable ids for emojis f000 to f071, split into pages of 24 and resolved by name in
     * onCreate.
     */
    public int[] faceIdsPage1; 
    public int[] faceIdsPage2;
    public int[] faceIdsPage3;

	
	/**
	 * Inflates the layout, wires views and click targets, and builds the three icon pages. It ends
	 * with initFaceViews, which must run last because it reads faceIconsPage1 and facePager, both
	 * assigned here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//将布局文件设置给Activity
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent and then set as the content view, so findViewById below can
		// resolve its children.
		View chatViewLayoutView = inflater.inflate(ResourceHelper.getInstance(this).layout("zaltetro_activity_chat"), null);
		setContentView(chatViewLayoutView);
		
		sendButton = (Button)findViewById(ResourceHelper.getInstance(this).id("btn_send"));
		sendButton.setOnClickListener(this);
		
		backButton = (Button)findViewById(ResourceHelper.getInstance(this).id("btn_back"));
		backButton.setOnClickListener(this);
		
		titleView = (TextView)findViewById(ResourceHelper.getInstance(this).id("chat_name"));
		inputEditText = (EditText)findViewById(ResourceHelper.getInstance(this).id("et_sendmessage"));
		messageListView = (ListView)findViewById(ResourceHelper.getInstance(this).id("listview"));
		
		
	    rightButton = (ImageButton)findViewById(ResourceHelper.getInstance(this).id("right_btn"));
	    rightButton.setOnClickListener(this);
	    
	    popUpButton = (ImageView)findViewById(ResourceHelper.getInstance(this).id("ivPopUp"));
	    popUpButton.setOnClickListener(this);
	    
	    
	    volumeImage=(ImageView)findViewById(ResourceHelper.getInstance(this).id("volume"));
	    recordPopup=findViewById(ResourceHelper.getInstance(this).id("rcChat_popup"));
	    recordImage = (ImageView)findViewById(ResourceHelper.getInstance(this).id("img1"));
	    cancelAnimationView=(ImageView)findViewById(ResourceHelper.getInstance(this).id("sc_img1"));
	    deleteRecordArea = (LinearLayout)findViewById(ResourceHelper.getInstance(this).id("del_re"));
	    recordingHint=(LinearLayout)findViewById(ResourceHelper.getInstance(this).id("voice_rcd_hint_rcding"));
	    loadingHint=(LinearLayout)findViewById(ResourceHelper.getInstance(this).id("voice_rcd_hint_loading"));
	    tooShortHint=(LinearLayout)findViewById(ResourceHelper.getInstance(this).id("voice_rcd_hint_tooshort"));
	    
	    // One recorder instance serves the whole activity; startVoiceRecording and
	    // stopVoiceRecording reuse it for every clip.
	    voiceRecorder = new VoiceRecorder();

	    recordButton = (TextView)findViewById(ResourceHelper.getInstance(this).id("btn_rcd"));
	    bottomBar=(RelativeLayout)findViewById(ResourceHelper.getInstance(this).id("btn_bottom"));
	    
	    
	    typeNormalButton = (ImageView)findViewById(ResourceHelper.getInstance(this).id("type_select_normal_btn"));
	    typeNormalButton.setOnClickListener(this);
	    typeFocusedButton = (ImageView)findViewById(ResourceHelper.getInstance(this).id("type_select_focused_btn"));
	    typeFocusedButton.setOnClickListener(this);
	    emojiButton = (ImageView)findViewById(ResourceHelper.getInstance(this).id("chatting_biaoqing_btn"));
	    emojiButton.setOnClickListener(this);
	    pictureButton = (ImageView)findViewById(ResourceHelper.getInstance(this).id("chatting_picture_btn"));
	    pictureButton.setOnClickListener(this);
	    
	    // Replaces the listener set above with one that does nothing, so popUpButton clicks no
	    // longer reach onClick.
	    popUpButton.setOnClickListener(new OnClickListener()
	      {
	        @Override
	        public void onClick(View v)
	        {
	        }
	     });
	    
	    
	    // Returning false reports the touch as not consumed by this listener, leaving the view's
	    // normal touch handling in place.
	    recordButton.setOnTouchListener(new OnTouchListener()
	      {

	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	          return false;
	        }
	      });
	    
	    extendFunsLayout = (LinearLayout)findViewById(ResourceHelper.getInstance(this).id("extendFuns_select"));
	    
	    pageSelectLayout = (LinearLayout)findViewById(ResourceHelper.getInstance(this).id("page_select"));
	    
		//三个显示当前的page页面是哪个
	    pageIndicator0 = (ImageView)findViewById(ResourceHelper.getInstance(this).id("page0_select"));
	    pageIndicator1 = (ImageView)findViewById(ResourceHelper.getInstance(this).id("page1_select"));
	    pageIndicator2 = (ImageView)findViewById(ResourceHelper.getInstance(this).id("page2_select"));
	    
	    // Holds 24 ids per page, f000 to f023 here; the grid loop and the ranges in
	    // convertFaceToText both work in pages of 24 faces.
	    faceIdsPage1 = new int[] { 
	    		ResourceHelper.getInstance(this).drawable("zaltetro_f000"), ResourceHelper.getInstance(this).drawable("zaltetro_f001"),ResourceHelper.getInstance(this).drawable("zaltetro_f002"),
	    		ResourceHelper.getInstance(this).drawable("zaltetro_f003"),ResourceHelper.getInstance(this).drawable("zaltetro_f004"),ResourceHelper.getInstance(this).drawable("zaltetro_f005"),
	    		ResourceHelper.getInstance(this).drawable("zaltetro_f006"),ResourceHelper.getInstance(this).drawable("zaltetro_f007"), ResourceHelper.getInstance(this).drawable("zaltetro_f008"),
	    		ResourceHelper.getInstance(this).drawable("zaltetro_f009"), ResourceHelper.getInstance(this).drawable("zaltetro_f010"), ResourceHelper.getInstance(this).drawable("zaltetro_f011"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f012"), ResourceHelper.getInstance(this).drawable("zaltetro_f013"), ResourceHelper.getInstance(this).drawable("zaltetro_f014"), 
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f015"), ResourceHelper.getInstance(this).drawable("zaltetro_f016"), ResourceHelper.getInstance(this).drawable("zaltetro_f017"), 
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f018"), ResourceHelper.getInstance(this).drawable("zaltetro_f019"), ResourceHelper.getInstance(this).drawable("zaltetro_f020"), 
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f021"), ResourceHelper.getInstance(this).drawable("zaltetro_f022"), ResourceHelper.getInstance(this).drawable("zaltetro_f023"), 
	        	};
	        	
	        	faceIdsPage2 = new int[] { 
	        		ResourceHelper.getInstance(this).drawable("zaltetro_f024"), ResourceHelper.getInstance(this).drawable("zaltetro_f025"), ResourceHelper.getInstance(this).drawable("zaltetro_f026"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f027"), ResourceHelper.getInstance(this).drawable("zaltetro_f028"), ResourceHelper.getInstance(this).drawable("zaltetro_f029"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f030"), ResourceHelper.getInstance(this).drawable("zaltetro_f031"), ResourceHelper.getInstance(this).drawable("zaltetro_f032"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f033"), ResourceHelper.getInstance(this).drawable("zaltetro_f034"), ResourceHelper.getInstance(this).drawable("zaltetro_f035"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f036"), ResourceHelper.getInstance(this).drawable("zaltetro_f037"), ResourceHelper.getInstance(this).drawable("zaltetro_f038"), 
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f039"), ResourceHelper.getInstance(this).drawable("zaltetro_f040"), ResourceHelper.getInstance(this).drawable("zaltetro_f041"), 
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f042"), ResourceHelper.getInstance(this).drawable("zaltetro_f043"),ResourceHelper.getInstance(this).drawable("zaltetro_f044"),
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f045"), ResourceHelper.getInstance(this).drawable("zaltetro_f046"),ResourceHelper.getInstance(this).drawable("zaltetro_f047")
	        	}; 
	        	
	        	faceIdsPage3 = new int[] {
	        	ResourceHelper.getInstance(this).drawable("zaltetro_f048"), ResourceHelper.getInstance(this).drawable("zaltetro_f049"), ResourceHelper.getInstance(this).drawable("zaltetro_f050"),
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f051"), ResourceHelper.getInstance(this).drawable("zaltetro_f052"), ResourceHelper.getInstance(this).drawable("zaltetro_f053"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f054"), ResourceHelper.getInstance(this).drawable("zaltetro_f055"), ResourceHelper.getInstance(this).drawable("zaltetro_f056"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f057"), ResourceHelper.getInstance(this).drawable("zaltetro_f058"), ResourceHelper.getInstance(this).drawable("zaltetro_f059"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f060"), ResourceHelper.getInstance(this).drawable("zaltetro_f061"), ResourceHelper.getInstance(this).drawable("zaltetro_f062"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f063"), ResourceHelper.getInstance(this).drawable("zaltetro_f064"), ResourceHelper.getInstance(this).drawable("zaltetro_f065"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f066"), ResourceHelper.getInstance(this).drawable("zaltetro_f067"), ResourceHelper.getInstance(this).drawable("zaltetro_f068"), 
		    	ResourceHelper.getInstance(this).drawable("zaltetro_f069"), ResourceHelper.getInstance(this).drawable("zaltetro_f070"), ResourceHelper.getInstance(this).drawable("zaltetro_f071")
	        	};
	        	   	 
	        	// Each page pairs its icon array with a FaceTable code array covering the same
	        	// range of faces.
	        	faceIconsPage1 = faceIdsPage1;
	        	faceNamesPage1 = FaceTable.faceCodes0To23;
	        	faceIconsPage2 = faceIdsPage2;
	        	faceNamesPage2 = FaceTable.faceCodes24To47;
	        	faceIconsPage3 = faceIdsPage3;
	        	faceNamesPage3 = FaceTable.faceCodes48To71;
	    
	    facePager = (ViewPager) findViewById(ResourceHelper.getInstance(this).id("viewpager"));
	        	
        	
	    // Needs facePager and faceIconsPage1, both assigned above.
	    initFaceViews();
	}
	
	
	/**
	 * Builds the GridView pages in order, collects them in faceViews, then attaches FaceAdapter
	 * and EmojiPageChangeListener to facePager.
	 */
	private void initFaceViews()
	{
		//初始化各页的表情
		LayoutInflater inflater = LayoutInflater.from(this);
		faceViews = new ArrayList<View>();
	    
		//为每页定义一个GridView   
		faceGrid1 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).layout("zaltetro_face_grid1"), null);
		
		// One map per icon, stored under the key image. SimpleAdapter binds that key to the view
		// whose id is named image in the single-expression layout, so the key and the from array
		// must match.
		List<Map<String, Object>> listems = new ArrayList<Map<String, Object>>();
		
		// The bound of 24 matches the length of faceIconsPage1; a shorter array would throw
		// ArrayIndexOutOfBoundsException here.
		for (int i = 0; i < 24; i++)
		{
		    Map<String, Object> listItem = new HashMap<String, Object>();
		    listItem.put("image", faceIconsPage1[i]);
		    listems.add(listItem);
		}
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
		        listems, ResourceHelper.getInstance(this).layout("zaltetro_singleexpression"), new String[]{"image"},
		        new int[]
		        { ResourceHelper.getInstance(this).id("image")});
		faceGrid1.setAdapter(simpleAdapter);
		
		
		// Taps on a cell go to an EmojiItemClickListener constructed with this activity.
		faceGrid1.setOnItemClickListener(new EmojiItemClickListener(this));
		faceViews.add(faceGrid1);
		
		
		// The second and third grids are inflated from their own layouts and appended, so they
		// become pager positions 1 and 2.
		faceGrid2 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).layout("zaltetro_face_grid2"), null);
		faceViews.add(faceGrid2);
		
		faceGrid3 = (GridView) inflater.inflate(ResourceHelper.getInstance(this).layout("zaltetro_face_grid3"), null);
		faceViews.add(faceGrid3);

	    
		// Prints the page count to standard output; with the three grids added it is 3.
		System.out.println("GridView的长度 = "+faceViews.size());
		FaceAdapter myAdapter = new FaceAdapter();
		//设置适配器
		facePager.setAdapter(myAdapter);
		
		// Page changes go to an EmojiPageChangeListener built with this activity.
		facePager.setOnPageChangeListener(new EmojiPageChangeListener(this));
		
	}
    
    
    /**
     * 表情适配器
     */
    class FaceAdapter extends PagerAdapter 
    {
		//获取当前工具类页面的总数
		@Override
		public int getCount() 
		{
			// The page count is the current size of faceViews, which is three after initFaceViews.
			return faceViews.size();
		}

		//判断是否由对象生成页面
		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// Compares by identity because instantiateItem returns the page view itself as the key
			// object.
			return view == object;
		}
		
		//这里载入各个页面
		@Override
		public Object instantiateItem(View container, int position) 
		{
			((ViewPager)container).addView(faceViews.get(position));
			// The view is attached to the container before it is returned, as ViewPager expects of
			// this call.
			return faceViews.get(position);
		}
		
		/**
		 * Detaches the page when ViewPager drops it. The view stays in faceViews, so
		 * instantiateItem can re-add the same instance later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager)container).removeView(faceViews.get(position));
		}
    }

    
    
       
	/**
	 * Dispatches on view id, comparing against ids looked up by name, one branch per button; an id
	 * that matches none of them is ignored.
	 */
	public void onClick(View view) {
		
		if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("btn_back")) 
		{
			// Finishing leads to onPause, which unbinds the service.
			finish();
		} 
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("btn_send")) 
		{
			sendMessage();
		} 
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("right_btn"))
		{
			showClearHistoryDialog();
		}
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("type_select_normal_btn"))
		{
			// Hides the keyboard and swaps in the focused toggle, exposing the extra-functions
			// panel. The page indicators are hidden, while facePager keeps whatever visibility it
			// had.
			toggleInputMethod(false);
			typeNormalButton.setVisibility(View.GONE);
			typeFocusedButton.setVisibility(View.VISIBLE);
			
			extendFunsLayout.setVisibility(View.VISIBLE);
			
			pageSelectLayout.setVisibility(View.GONE);
		}
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("type_select_focused_btn"))
		{
			// Reverses the normal-button branch: the keyboard is toggled up and the pager, the
			// panel and the indicators are all hidden.
			toggleInputMethod(true);
			typeNormalButton.setVisibility(View.VISIBLE);
			typeFocusedButton.setVisibility(View.GONE);
			
			facePager.setVisibility(View.GONE);
			
			extendFunsLayout.setVisibility(View.GONE);
			
			pageSelectLayout.setVisibility(View.GONE);
		}
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("chatting_biaoqing_btn"))
		{
			// Switches the panel area from extra functions to the emoji pager and its page
			// indicators.
			extendFunsLayout.setVisibility(View.GONE);
			facePager.setVisibility(View.VISIBLE);
			pageSelectLayout.setVisibility(View.VISIBLE); 
				    
		} 
		else if (view.getId() == ResourceHelper.getInstance(ChatViewActivity.this).id("chatting_picture_btn"))
		{
			Log.d(TAG, "uploadPicture");
			// Item order matters: in showPictureSourceDialog, index 0 opens the album picker and
			// index 1 the camera.
			showPictureSourceDialog(new CharSequence[]{"手机相册","手机拍照"});
			
		}
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(TAG, "onRestart");
	}
	
	/**
	 * Rebuilds the peer, title and history on every resume from the launching intent, then binds
	 * AppService if not yet bound. A missing extra leaves usernameAndKefu null and throws on the
	 * next line.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");

		
		UsernameAndKefu usernameAndKefu = (UsernameAndKefu)this.getIntent().getSerializableExtra("com.zaltetro.lib.username.serialize");
		// The peer's JID comes from getKefuJID; everything below derives from contact's bare JID.
		contact = new Contact(usernameAndKefu.getKefuJID());
		
		username = usernameAndKefu.getUsername();
		Log.d(TAG, username);
		
		
		// parseName keeps only the part of the bare JID before the at sign, and that part becomes
		// the title.
		titleView.setText(StringUtils.parseName(contact.getBareJid()));
        
        peerName = StringUtils.parseName(contact.getBareJid());

        
        // History is looked up by that same local name, which saveMessage and deleteMessages also
        // use as their key.
        messages = MessageManager.getInstance(getApplicationContext()).queryMessages(StringUtils.parseName(contact.getBareJid()));
        messageAdapter = new ChatMessageAdapter(this, messages);
        
        
        messageListView.setAdapter(messageAdapter);
        // Scrolls to the last row so the newest message is visible.
        messageListView.setSelection(messageListView.getCount() - 1);
        
        
        // Binding is skipped while connected is true; BIND_AUTO_CREATE starts AppService if it is
        // not already running.
        if(!connected)
        {
        	Intent service = new Intent(this, AppService.class);
        	
        	bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        
		
	}

	/**
	 * Undoes onResume's binding, so each resume and pause pair binds and unbinds once. It also
	 * drops the XMPP objects, which stay null until something assigns them again after the next
	 * bind.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause");
		
		// unbindService is called only while connected is true, and the flag is cleared right
		// after, so a second pause does not unbind again.
		if(connected)
		{
			unbindService(serviceConnection);
			connected = false;
		}
        
		xmppFacade = null;
        chatManager = null;
        chat = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	/**
	 * Replaces every emoji code of the form zaltetro_f plus digits with its FaceTable name and
	 * returns the new string; text with no codes comes back unchanged.
	 */
	protected String convertFaceToText(String face)
    {
    	// Matches f000 to f099 and f100 to f107, ignoring case. Only indexes 0 to 71 have a table
    	// below, so codes from 72 up are matched but left in the text.
    	Pattern letter = Pattern.compile("zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]",Pattern.CASE_INSENSITIVE);    	       
        Matcher matcher = letter.matcher(face);
        
        // The matcher scans the original string, so reassigning face below does not affect it.
        // replace swaps every copy of a key at once, so a repeated code is replaced on its first
        // match and later matches find nothing left to change.
        while (matcher.find()) 
        {	
        	String key = matcher.group();

        	String cnStr = "";
        	
        	Log.d(TAG, "faceToCN: "+key);

        	int i=matcher.start();
        	if(i>=0)
        	{
        		int faceIndex = 0; 
        		
        		String s = "";
        		if(key.length()>0)
        		{
        			// Drops the 10-character prefix zaltetro_f and keeps the digits: zaltetro_f025
        			// gives 025, which parses to 25.
        			s = key.substring(10);
        		}
        		
        		try 
        		{ 
        			// A failed parse would leave faceIndex at 0; with this pattern the suffix is
        			// always three digits, so the catch only logs.
        			faceIndex = Integer.parseInt(s);
        		}catch(NumberFormatException e)
        		{ 
        			System.out.println(e); 
        		}

        		// Each 24-wide range reads its own name array with the page offset removed: 25
        		// falls in the second range and reads faceNames24To47[1].
        		if(faceIndex>=0 && faceIndex<24)
        		{
        			cnStr = FaceTable.faceNames0To23[faceIndex];
        			face = face.replace(key, cnStr);	
        		}else if(faceIndex>=24 && faceIndex<48)
        		{
        			cnStr = FaceTable.faceNames24To47[faceIndex - 24];
        			face = face.replace(key, cnStr);
        		}else if(faceIndex>=48 && faceIndex<72)
        		{
        			cnStr = FaceTable.faceNames48To71[faceIndex - 48];
        			face = face.replace(key, cnStr);
        		}

        		Log.d(TAG, "after replacement, cnStr:"+cnStr+" face:"+face+" key:"+key);
        	}
        }
        
        return face;
    }
	
	/**
	 * A single connection object built with this activity. onResume binds and onPause unbinds with
	 * this same instance, and unbindService requires the instance that was bound.
	 */
	private ServiceConnection serviceConnection = new XmppServiceConnection2(this);
  	
	/**
	 * Sends the input text over chat with emoji codes converted, then stores and shows the
	 * unconverted text as an outgoing message and clears the input.
	 */
	protected void sendMessage()
	{
		// Without a connection only a toast is shown, and the input is kept so the user can retry.
		if (!connected)
		{
			Toast.makeText(this, ResourceHelper.getInstance(this).string("zaltetro_not_connected"), Toast.LENGTH_LONG).show();
			return;
		}
		
		String str = inputEditText.getText().toString();
		
		// Empty input skips sending; content below is then empty as well, so nothing is saved
		// either.
		if (!"".equals(str))
        {
			//将字符中的face 替换成CN识别的
			str = convertFaceToText(str);	
			
			try 
	        {
				if(false)
				{
					throw new XMPPException("");
				}
	        	else
	        	{
	        		// A send failure returns before saving, so a message that did not go out is
	        		// neither stored nor shown and stays in the input box.
	        		chat.sendMessage(str);
	        	}
	        	
			} catch (XMPPException e) {
				e.printStackTrace();
				return;
			}
        }

		
		
		// Read again from the input box, so history keeps the typed text with codes such as
		// zaltetro_f025, not the converted names that were sent.
		String content = inputEditText.getText().toString();
        if (content.length() > 0)
        {
        	//保存消息到chat history
        	MessageManager.getInstance(getApplicationContext()).saveMessage(peerName, content, 1);
        	
        	
        	ChatMessage message = new ChatMessage();
            
            message.setTime(Utils.getCurrentTime());
            // Local messages carry this fixed sender label and type 1, the same type passed to
            // saveMessage.
            message.setSender("我");
            message.setType(1);
            message.setContent(content);
            
            // Added to the list the adapter wraps, then the adapter is notified so the new row
            // appears.
            messages.add(message);
            
            messageAdapter.notifyDataSetChanged();
            
            inputEditText.setText("");
            messageListView.setSelection(messageListView.getCount() - 1);
        }
	}
	
	/**
	 * Asks for confirmation first. Only the positive button deletes; the negative button has a
	 * null listener and just dismisses the dialog.
	 */
	protected void showClearHistoryDialog()
	{
		new AlertDialog.Builder(ChatViewActivity.this)
        .setTitle("提示")
        .setMessage("确认清空聊天记录?")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	// Stored history is deleted first, then the in-memory list is cleared and the
                	// adapter notified, so screen and storage agree.
                	MessageManager.getInstance(getApplicationContext()).deleteMessages(peerName);
                	
                	messages.clear();            
                    messageAdapter.notifyDataSetChanged();
                }
            }
        )
        .setNegativeButton("取消", null)
        .create().show();
	}
	
	
	/**
	 * Drives the hold-to-record gesture from touches no child view consumed. A DOWN starts
	 * recording, an UP either discards or finishes the clip, and any event above the record button
	 * shows the cancel area. It returns false when storage is missing or the clip was too short,
	 * and otherwise ends in the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		Log.d(TAG, "onTouchEvent");

		// Without external storage no clip can be saved, so the touch is reported as unhandled
		// before any state changes.
		if (!Environment.getExternalStorageDirectory().exists()){
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();  
			return false;
		}
		
		if(holdToRecord)
		{
			System.out.println("1");
			// Window positions of the record button and the delete area, compared with the event
			// coordinates below.
			int[] location = new int[2];
			recordButton.getLocationInWindow(location);
			int btn_rc_Y=location[1];
			int btn_rc_X=location[0];
			int[] del_location = new int[2];
			deleteRecordArea.getLocationInWindow(del_location);
			int del_Y=del_location[1];
			int del_x=del_location[0];
			
			// A press starts recording only when idle, and only when it lands below and to the
			// right of the record button's top-left corner.
			if(event.getAction() == MotionEvent.ACTION_DOWN&&recordState==1)
			{

				if (!Environment.getExternalStorageDirectory().exists()){
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show(); 
					return false;
				}
				
				System.out.println("2");
				
				if (event.getY()>btn_rc_Y&&event.getX()>btn_rc_X) {
					System.out.println("3");
					recordButton.setBackgroundResource(ResourceHelper.getInstance(this).drawable("zaltetro_voice_rcd_btn_pressed"));
					recordPopup.setVisibility(View.VISIBLE);
					loadingHint.setVisibility(View.VISIBLE);
					recordingHint.setVisibility(View.GONE);
					tooShortHint.setVisibility(View.GONE);
					// After 300 ms the loading hint gives way to the recording hint, unless the
					// too-short path has already set tooShort.
					handler.postDelayed(new Runnable() {
						public void run() {
							if (!tooShort) {
								loadingHint.setVisibility(View.GONE);
								recordingHint.setVisibility(View.VISIBLE);
								tooShortHint.setVisibility(View.GONE);
							}
						}
					}, 300);
					
					recordImage.setVisibility(View.VISIBLE);
					deleteRecordArea.setVisibility(View.GONE);
					
					startTime = System.currentTimeMillis();
					Log.d(TAG,"startVoiceT:"+String.valueOf(startTime));
					// The file name comes from the start time: a start of 1234567 ms gives
					// 1234567.amr, so each clip gets a new name.
					voiceFileName = startTime+".amr";
					startVoiceRecording(voiceFileName);
					
					// Marks recording as running, so only the matching UP stops it.
					recordState=2;
					
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP&&recordState==2)
			{
				// On release while recording, the button returns to its normal background, and the
				// release point decides between discarding the clip and sending it.
				System.out.println("4");
				recordButton.setBackgroundResource(ResourceHelper.getInstance(this).drawable("zaltetro_voice_rcd_btn_nor"));//改变语音录制按钮的背景图片
					
					//如果抬起手势时候的位置在,指定范围内，就认为要删除录制的语音文件，否则录制的语音正常发出
				if (event.getY()>=del_Y
						&& event.getY()<=del_Y
								+ deleteRecordArea.getHeight()
						&& event.getX()>=del_x
						&& event.getX()<=del_x
								+ deleteRecordArea.getWidth()) 
				{
					// Released inside the delete area: recording stops, the state returns to idle
					// and the clip file is removed from the external storage root if present.
					// Nothing is saved or sent.
					recordPopup.setVisibility(View.GONE);
					recordImage.setVisibility(View.VISIBLE);
					deleteRecordArea.setVisibility(View.GONE);
					stopVoiceRecording();
					recordState=1;
					File file = new File(Environment.getExternalStorageDirectory()+"/"+voiceFileName);
					if(file.exists())
						file.delete();
				} else {
					recordingHint.setVisibility(View.GONE);
					stopVoiceRecording();
					// Duration is measured from startTime here, after the recorder has been
					// stopped.
					endTime = System.currentTimeMillis();
					Log.d(TAG,"endVoiceT:"+String.valueOf(endTime));
					recordState=1;
						
					// Elapsed milliseconds divided by 10 give hundredths of a second: 1234 ms
					// gives 123, while anything under 10 ms gives 0 and takes the too-short
					// branch.
					int time = (int) ((endTime-startTime)/10);  
					
					Log.d(TAG,"time:"+String.valueOf(time));
					if (time < 1) {
						// Shows the too-short hint for 500 ms, then hides the popup and clears
						// tooShort. The touch is reported as unhandled, and no message is saved or
						// uploaded.
						tooShort = true;
						
						loadingHint.setVisibility(View.GONE);
						recordingHint.setVisibility(View.GONE);
						tooShortHint.setVisibility(View.VISIBLE);
						handler.postDelayed(new Runnable() {
							public void run() 
							{
								tooShort = false;
								recordPopup.setVisibility(View.GONE);
								tooShortHint.setVisibility(View.GONE);
							}
						}, 500);
						return false;

					}
					
					//保存消息到chat history
		        	MessageManager.getInstance(getApplicationContext()).saveVoiceMessage(peerName, voiceFileName, String.valueOf(time), 1);
		        	
		        	// Voice messages store the file name as content and the duration in hundredths
		        	// as extra, matching what saveVoiceMessage was given.
		        	ChatMessage message = new ChatMessage();
		            
		            message.setTime(Utils.getCurrentTime());
		            message.setSender("我");
		            message.setType(1);
		            message.setExtra(""+time);
		            message.setContent(voiceFileName);
		            
		            messages.add(message);
		            
		            messageAdapter.notifyDataSetChanged();
		            messageListView.setSelection(messageListView.getCount() - 1);
		            
		            // The popup is hidden before the upload starts. UploadFileTask reads the clip
		            // from the external storage root in the background and sends its link when it
		            // finishes.
		            recordPopup.setVisibility(View.GONE);
		            
		            //开始上传文件
		            new UploadFileTask().execute(Environment.getExternalStorageDirectory()+"/"+voiceFileName);
		            
				}

			}
			/**若滑动到删除区域，提示松开手指可以删除*/
			if (event.getY()<btn_rc_Y) {
				// Any event above the record button's top, during recording or not, shows the
				// delete area. Inside that area's bounds it switches to the focused background and
				// starts the cancel animations.
				System.out.println("5");
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this, ResourceHelper.getInstance(this).anim("zaltetro_cancel_rc"));
				Animation mBigAnimation = AnimationUtils.loadAnimation(this, ResourceHelper.getInstance(this).anim("zaltetro_cancel_rc2"));
				recordImage.setVisibility(View.GONE);
				deleteRecordArea.setVisibility(View.VISIBLE);
				deleteRecordArea.setBackgroundResource(ResourceHelper.getInstance(this).drawable("zaltetro_voice_rcd_cancel_bg"));//切换背景
				if (event.getY()>=del_Y
						&& event.getY() <= del_Y
										+ deleteRecordArea.getHeight()
								&& event.getX()>=del_x
								&& event.getX()<=del_x
										+ deleteRecordArea.getWidth()) {
					deleteRecordArea.setBackgroundResource(ResourceHelper.getInstance(this).drawable("zaltetro_voice_rcd_cancel_bg_focused"));
					cancelAnimationView.startAnimation(mLitteAnimation);
					cancelAnimationView.startAnimation(mBigAnimation);
				} 
			} else {
				// Back below the button's top: the record image returns, and the delete area is
				// hidden with its background cleared.
				recordImage.setVisibility(View.VISIBLE);
				deleteRecordArea.setVisibility(View.GONE);
				deleteRecordArea.setBackgroundResource(0);
			}
			
		}
		
		return super.onTouchEvent(event);
	} 
	
	/**
	 * Starts the recorder with the given name and begins volume polling after 300 ms; the
	 * parameter named time holds the file name passed from onTouchEvent.
	 */
	private void startVoiceRecording(String time) 
	{
		voiceRecorder.startRecording(time);
		handler.postDelayed(volumeRunnable, 300);
		
	} 
	
	/**
	 * Callbacks are removed before the recorder stops, so no queued volume poll reads the
	 * amplitude after the stop. The icon is reset to the lowest level for the next clip.
	 */
	final void stopVoiceRecording() 
	{
		handler.removeCallbacks(hintRunnable);
		handler.removeCallbacks(volumeRunnable);
		voiceRecorder.stopRecording();
		volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp1"));
	}  
	
	/**
	 * Hides the record popup when run; stopVoiceRecording removes any queued run of it.
	 */
	private Runnable hintRunnable = new Runnable() 
	{
		public void run() 
		{
			recordPopup.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Polls the amplitude every 300 ms by reposting itself. It keeps going until
	 * stopVoiceRecording removes it, since voiceRecorder is not set to null in this class.
	 */
	Runnable volumeRunnable = new Runnable() 
	{
		public void run() 
		{
			if (voiceRecorder != null) 
			{
				updateVolumeIcon(voiceRecorder.getAmplitude());
				handler.postDelayed(this, 300);
			}
		}
	};
	
	/**
	 * Truncates the amplitude to an int and maps it onto seven icons in steps of two: 4.7 becomes
	 * 4 and shows amp3, 0 and 1 show amp1, and 12 or more, or any negative value, shows amp7.
	 */
	void updateVolumeIcon(double vol) 
	{
		switch ((int) vol) {
		case 0:
		case 1:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp1"));
			break;
		case 2:
		case 3:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp2"));
			break;
		case 4:
		case 5:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp3"));
			break;
		case 6:
		case 7:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp4"));
			break;
		case 8:
		case 9:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp5"));
			break;
		case 10:
		case 11:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp6"));
			break;
		default:
			volumeImage.setImageResource(ResourceHelper.getInstance(this).drawable("zaltetro_amp7"));
			break;
		}
	}  
	
	/**
	 * true toggles the soft keyboard with HIDE_NOT_ALWAYS. false hides it using the decor view's
	 * window token, which works whichever view has focus.
	 */
	private void toggleInputMethod(boolean isKeyboardUp)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(ChatViewActivity.this.INPUT_METHOD_SERVICE);
		if(isKeyboardUp)
		{
			//强制显示键盘
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			//强制隐藏键盘
			imm.hideSoftInputFromWindow(ChatViewActivity.this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Shows the given labels as a list. The chosen index selects album picking or camera capture,
	 * and the result comes back to onActivityResult under the matching request code.
	 */
	public void showPictureSourceDialog(CharSequence[] item)
	{
	    new AlertDialog.Builder(this).setTitle("发送图片").setIcon(android.R.drawable.btn_star).setItems(item, 
	    				new DialogInterface.OnClickListener() 
	        {
	    	    	
	    	    	@Override
	                public void onClick(DialogInterface dialog, int which) 
	    	    	{
	    				if(which==0)
	                    {
	    					// Picks from the external images collection; the request code tells
	    					// onActivityResult which source produced the data.
	    					Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    					startActivityForResult(albumIntent, Constants.CODE_ALBUM_DATA);
	    				}
	    				else if(which==1)
	    				{
	    					//拍照
	    					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  

	    					// 开启拍照程序   
	    					startActivityForResult(cameraIntent, Constants.CODE_CAMERA_DATA);
	    				}
	    	     }
	      }
	  ).create().show();
	}

	/**
	 * Results other than RESULT_OK are dropped. Otherwise a PickPictureThread takes over with the
	 * request code, the data and a PhotoMessageHandler built with this activity.
	 */
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data)
	  {
		Log.d(TAG,"uploadPicture result returned");		
		if (resultCode != RESULT_OK)
			return;
		PhotoMessageHandler msgHandler = new PhotoMessageHandler(this);		
		PickPictureThread newThread =new PickPictureThread(this, requestCode, data, msgHandler);
	    newThread.start(); 
	  }
	
	/**
	 * 后台下载单个文件
	 */
	public void downloadFileInBackground(String imgName,String imgURL)
	{
		// Hands the name, the URL and a MessageHandler tied to this activity to a
		// SendMessageThread, and returns at once without waiting.
		MessageHandler msgHandler = new MessageHandler(this);
		SendMessageThread newSendMessageThread=new SendMessageThread(this, imgName, imgURL, msgHandler);
		newSendMessageThread.start();
	}
	
	/**
	 * Blocking download of imgURL into the file at filename, copied in 4 KB chunks, so it must not
	 * run on the UI thread. Errors are only printed, and the finally block closes both streams and
	 * disconnects in every case.
	 */
	public void downloadFile(String filename,String imgURL)
	{
		InputStream inIintial = null;
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(imgURL);
			conn = (HttpURLConnection) url.openConnection();

			File savePic = new File(filename);			
			// The response stream is opened before the old file is deleted, so a connection
			// failure leaves any existing file untouched.
			inIintial = conn.getInputStream();

			if (savePic.exists()) {
				savePic.delete();
			}
			savePic.createNewFile();
			out = new FileOutputStream(savePic);

			byte[] buffer = new byte[4 * 1024];
			int length;
			// read returns -1 at end of stream, and each pass writes only the bytes actually read.
			while ((length = inIintial.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			out.flush();
			out.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(inIintial);
			Utils.closeQuietly(out);
			if (conn != null) conn.disconnect();
		}
	}
	
	
	
	/* 
     * upload file to server 
     */  
    public class UploadFileTask extends AsyncTask<String, Void, String>
    {  
  
        /**
         * Runs on the UI thread with doInBackground's result. Only a reply whose first line starts
         * with http counts as success; it is then sent as a chat message if chat is still set,
         * which it is not after onPause.
         */
        @Override  
        protected void onPostExecute(String result) 
        {  
        	if(result != null && result.startsWith("http"))
        	{
        		Log.d(TAG, "upload succeed");
        		//发送url消息
        		try 
    	        {
    	        	 if(false)
    	        	 {
    	        		 throw new XMPPException("");
    	        	 }
    	        	 else
    	        	 {
    	        		 if (chat != null) chat.sendMessage(result);
    	        	 } 
    	        	
    			} catch (XMPPException e) {
    				e.printStackTrace();
    			}       	
        	}
        	else
        	{
        		Log.d(TAG, "upload failed");
        	}   
        }  
  
        /**
         * Posts the file at params[0] as one multipart/form-data part and returns the first line
         * of the response, or an empty string if anything throws before that.
         */
        @Override  
        protected String doInBackground(String... params) {  
  
            String srcPath = params[0];  
            String end = "\r\n";
    		String twoHyphens = "--";
    		// The boundary marks the part: --boundary comes before it and --boundary-- after it.
    		String boundary = "******";
            String result = "";
            DataOutputStream ds = null;
            FileInputStream fStream = null;
            InputStream is = null;
            
            try {  
            	
            	URL url = new URL("http://files.example/Upload/androidUpload.php");
	    		// The connection below streams in 128 KB chunks, so the body is written without a
	    		// known length and without buffering the whole file in memory.
	    		HttpURLConnection con = (HttpURLConnection) url.openConnection();
	    		// 允许输入和输出流
	    		con.setChunkedStreamingMode(128 * 1024);// 128K
	    		con.setDoInput(true);
	    		con.setDoOutput(true);
	    		con.setUseCaches(false);
	    		con.setRequestMethod("POST");
	    		con.setRequestProperty("Connection", "Keep-Alive");
	    		con.setRequestProperty("Charset", "UTF-8");
	    		// 设置内容类型
	    		con.setRequestProperty("Content-Type",
	    				"multipart/form-data;boundary=" + boundary);

				
				ds = new DataOutputStream(con.getOutputStream());
 	            // Part header: the boundary line, then a Content-Disposition naming the field
 	            // uploadedfile and the file name after the last slash (/x/123.amr gives 123.amr),
 	            // then a blank line before the bytes.
 	            ds.writeBytes(twoHyphens + boundary + end);
 	            // 获取路径中的文件名.后缀,eg:a.mp3
 	            ds.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""+srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
 	            ds.writeBytes(end);
 	                
 	              /* 取得文件的FileInputStream */
 	            fStream = new FileInputStream(srcPath);  
 	            /* 设置每次写入8192bytes */
 	            int bufferSize = 8192;  
 	            // The file is copied into the request 8192 bytes at a time.
 	            byte[] buffer = new byte[bufferSize];  
 	     
 	            int length = -1;  
 	            /* 从文件读取数据至缓冲区 */
 	            while((length = fStream.read(buffer)) != -1)
 	            {  
 	            	/* 将资料写入DataOutputStream中 */
 	                ds.write(buffer, 0, length);  
 	            }  
 	            fStream.close();  
 	            // A CRLF ends the file data, and the closing boundary with trailing dashes ends
 	            // the body.
 	            ds.writeBytes(end);  
 	            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);  
 	            ds.flush();  
 	        
 	            /* 取得Response内容 */
 	            is = con.getInputStream();  
 	            // Only the first line of the UTF-8 response is kept as the result.
 	            InputStreamReader isr = new InputStreamReader(is, "utf-8"); 
 	            BufferedReader br = new BufferedReader(isr);
 	            result = br.readLine();
 	            Log.d(TAG, result);
 	            
 	            ds.close();  
 	            is.close();  
           
            } catch (Exception e) {  
                e.printStackTrace();  
            } finally {
                // Closes quietly in finally so the streams are released on the error path too; the
                // explicit closes above run only on success.
                Utils.closeQuietly(fStream);
                Utils.closeQuietly(ds);
                Utils.closeQuietly(is);
            }
            return result;
        }  
    }  
	
	
}
