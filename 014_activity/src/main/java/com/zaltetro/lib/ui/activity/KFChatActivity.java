/*
 * Runs the customer-service chat screen for one workgroup. It loads stored messages into a
 * pull-to-refresh list and joins a session with either a human agent or a robot. It sends text,
 * goods links, voice clips and pictures, and applies server events that arrive as broadcasts.
 * xmppReceiver, the join-retry runnable and the back-key logic share the flags agentConnected,
 * noAgent, isRobot and chatClosed. Every change to chatEntities is followed by
 * chatAdapter.notifyDataSetChanged so the list matches. onCreate must call initViews before
 * touching any view, and onStart registers the receivers that onDestroy unregisters.
 */
package com.zaltetro.lib.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.media.MediaRecorder;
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

import com.zaltetro.imageloader.KFImageLoader;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.KFChatAdapter;
import com.zaltetro.lib.ui.adapter.KFEmotionPagerAdapter;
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
 * The activity is its own listener for button clicks, touches on the hold-to-talk button, emotion
 * cell clicks, emotion page changes, the long-press dialog's dismissal and the recorder's state
 * callbacks. onClick and onTouch tell views apart by comparing ids resolved through KFResUtil.
 */
public class KFChatActivity extends Activity implements DialogInterface.OnDismissListener, ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, KFRecorder.OnStateChangedListener{
	
	private KFSettingsManager settingsManager;
	
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private TextView waitingText;
	
    public KFPullToRefreshListView messageListView;
	
	private Button showMenuButton;	
	private Button voiceButton;	
	private EditText inputEditText;
	private Button recordVoiceButton;
	private Button plusButton;
	private Button menuButton1;
	private Button menuButton2;
	private Button menuButton3;

	private RelativeLayout inputBar;	
	private LinearLayout menuBar;	
	/**
	 * True between startVoiceInput and cancelVoiceInput. onTouch ignores a finger release while
	 * this is false, so lifting a finger without a started recording sends nothing.
	 */
	private boolean recording = false;	
	private LinearLayout voiceHintView;	
	private LinearLayout voiceHintLayout;	
	private LinearLayout voiceHintCancelLayout;	
	private LinearLayout voiceHintTextRecordLayout;	
	private LinearLayout voiceHintTextCancelLayout;	
	private ImageView voiceAmpImage;
	
	public RelativeLayout emotionLayout;
	private ViewPager emotionViewPager;
	private KFEmotionPagerAdapter emotionAdapter;
	private KFEmotionMaps emotionMaps;
	/**
	 * The index of the emotion page on screen, set by onPageSelected. onItemClick uses it to turn
	 * a grid position into a global index at 21 cells per page.
	 */
	private int emotionPage;
	private ImageView pageIndicator1;
	private ImageView pageIndicator2;
	private ImageView pageIndicator3;
	private ImageView pageIndicator4;
	private ImageView pageIndicator5;
	
	public LinearLayout plusLayout;
	
	public ImageView goodsImageView;
	public TextView goodsTitleView;
	public TextView goodsPriceView;
	public Button goodsSendButton;
	/**
	 * Read from the "showgoodslayout" extra. Only when it is true does initViews make the goods
	 * panel visible, but its click handlers are attached either way.
	 */
	private Boolean showGoodsLayout;
	private String goodsImageUrl;
	private String goodsTitle;
	private String goodsPrice;
	private String goodsWebUrl;
	private String goodsCallbackId;
	
	private String workgroupName;
	private String chatTitle;
	private String productInfo;
	private Boolean showMenu;
	/**
	 * The number of stored messages to load on first open. onCreate clamps a negative extra to 0.
	 */
	private int historyCount;
	private String kefuAvatarUrl;
	private String userAvatarUrl;
	private Boolean isRobot;
	private Boolean mustRate;
	/**
	 * Checked by showRateDialog. Once it is true, a second rating request shows an "already rated"
	 * toast, or goes straight to rateDialogCallback when closing was requested.
	 */
	public Boolean rated = false;
	private Boolean feedbackEnabled = false;
	
	public KFChatAdapter chatAdapter;
	
	/**
	 * Backs chatAdapter and is shared by the receiver, the send paths and the paging and reload
	 * code. Each insert, removal or clear is followed by notifyDataSetChanged.
	 */
	private ArrayList<KFChatEntity> chatEntities;

	/**
	 * The lower bound for a history page. historyPageSize becomes max(historyCount, 5): a count of
	 * 3 gives 5, and a count of 12 gives 12.
	 */
	private static final int HISTORY_PAGE_SIZE=5;
	private int historyPageSize;
	
	/**
	 * The time of the last back press that showed the "press again" toast. onKeyDown compares it
	 * against a 2000 ms window.
	 */
	private long lastBackPressTime=0;
	
	// 录音
	private boolean recorderNeedsReset = false;
	private KFRecorder recorder;
	private RecorderReceiver recorderReceiver;
	private boolean keepRecording = false;
	/**
	 * -1 means no size limit. Otherwise the value is restored from saved state, passed to
	 * startRecording and given to remainingTimeCalculator. onPause also stops the recorder
	 * whenever it is not -1.
	 */
	private long maxFileSize = -1;
	private KFRemainingTimeCalculator remainingTimeCalculator;

	private  String voiceFileName;
	private String pictureFileName;
	private long voiceStartTime;
	private long voiceEndTime;
	private int voiceLength;
	/**
	 * Drives voiceLevelUpdater. cancelVoiceInput removes its callbacks.
	 */
	private Handler uiHandler = new Handler();

	private String picturePath;
	private Uri pictureUri;
	
	private String agentName;
	
	/**
	 * Set true by every path that ends the screen. The close-session and agent-quit branches check
	 * it so they do not add notices to a closing chat.
	 */
	private Boolean chatClosed;
	/**
	 * While false, joinChatRunnable keeps retrying. Every event that settles the session sets it
	 * true, including "no agent", so the retries stop.
	 */
	private Boolean agentConnected;
	/**
	 * True until a human agent accepts, joins or sends a message. While true, text goes to the
	 * robot query and the back key exits at once.
	 */
	private Boolean noAgent;
	/**
	 * Counts down once per second in joinChatRunnable. onCreate and requestAgain set it to 30.
	 */
	private int joinRetryCount;
	private Handler joinHandler = new Handler();
	
	/**
	 * Loaded from settings per workgroup and replaced by join responses and incoming messages.
	 * sessionID() falls back to a fresh message id when this is null or blank.
	 */
	private String sessionId;
	
	/**
	 * The menu slots start as empty strings. An empty label marks a free slot that the
	 * WORKGROUP_REQUEST_MENU branch fills in the order 1, 2, 3.
	 */
	private String menu1Label;
	private String menu1Url;
	private String menu2Label;
	private String menu2Url;
	private String menu3Label;
	private String menu3Url;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null once the screen is
	 * destroyed.
	 */
	private static KFChatActivity instance = null;

	/**
	 * onStart runs on every return to the foreground, but the receivers are unregistered only in
	 * onDestroy. This flag keeps them from being registered twice.
	 */
	private boolean receiversRegistered = false;

	/**
	 * Dispatches on the intent action. Each branch updates session flags and either edits the
	 * status views or appends to chatEntities. Robot-style notices are built as a "robot_message:"
	 * prefix followed by blank-line separated "id:text" entries.
	 */
	private BroadcastReceiver xmppReceiver = new BroadcastReceiver() {
		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Formats the queue position into a localized template and shows it under the waiting
			// spinner.
			if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) {
				String position = intent.getStringExtra("position");
				intent.getStringExtra("time");
				String queueTip = String.format(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_queue_position_2")), position);
				waitingText.setText(queueTip);
			}
			else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE")) {
				String agent = intent.getStringExtra("agent");
				showRateDialog(agent, false);
			}
			else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE")) {
				KFLog.d("no agent online");
				String tip = intent.getStringExtra("tip");
				showRobotNotice(tip);
				agentConnected = true;
				noAgent = true;
				if (isRobot) {
					progressLayout.setVisibility(View.VISIBLE);
				}
				String noAgentText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_no_agent_available"));
				String getDefaultText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_get_default"));
				String leaveMessageText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_leave_message"));
				// For example, the content becomes "robot_message:<no agent text>\n\n01:<default
				// text>\n\n03:<leave message text>", which offers two numbered choices.
				String content = "robot_message:" + noAgentText;
				content = content + "\n\n01:" + getDefaultText;
				content = content + "\n\n03:" + leaveMessageText;
				String packetId = KFUtils.getMessageId();
				// The fourth number is the send status that entities also carry: 1 while waiting
				// for an ACK, 2 when settled, and 3 after timerDelayUpdateMsgSendStatus marks a
				// timeout. The first number matches issend, 0 here for incoming.
				KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), packetId, workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
				KFChatEntity entity = new KFChatEntity();
				entity.setMsgid(packetId);
				entity.setTimestamp(KFUtils.getDate());
				entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
				entity.setIssend(0);
				entity.setContent(content);
				entity.setVoicelength("0");
				chatEntities.add(entity);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();
				progressBar.setVisibility(View.GONE);
				waitingText.setText(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_no_agent_online")));
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION")) {
				KFLog.d("close session");
				settingsManager.setAgentname(workgroupName, "visitor");
				// Skips the notice when the user has already ended the chat or the activity is
				// finishing, so no row is added to a closing screen.
				if (!chatClosed && !isFinishing()) {
					String content = "robot_message:" + getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_close_session"));
					content = content + "\n\n02:" + getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));
					KFChatEntity entity = new KFChatEntity();
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
					entity.setIssend(0);
					entity.setContent(content);
					entity.setVoicelength("0");
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
				}
			}
			else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE")) {
				isRobot = false;
				noAgent = false;
				agentName = intent.getStringExtra("agent");
				sessionId = intent.getStringExtra("sessionid");
				settingsManager.setChatSessionId(workgroupName, sessionId);
				agentConnected = true;
				progressLayout.setVisibility(View.GONE);
				KFUtils.showToast("zaltetro_request_success", KFChatActivity.this);
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT")) {
				KFLog.d("agent-quit:" + intent.getStringExtra("agent"));
				settingsManager.setAgentname(workgroupName, "visitor");
				if (!chatClosed && !isFinishing()) {
					String content = "robot_message:" + getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_quit_session"));
					content = content + "\n\n02:" + getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_robot_route_human_service"));
					KFChatEntity entity = new KFChatEntity();
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
					entity.setIssend(0);
					entity.setContent(content);
					entity.setVoicelength("0");
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
				}
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE")) {
				KFLog.d("agent-offline:" + intent.getStringExtra("agent"));
			}
			else if (action.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION")) {
				isRobot = false;
				noAgent = false;
				agentName = intent.getStringExtra("agent");
				settingsManager.setAgentnickname(agentName, intent.getStringExtra("agentnickname"));
				settingsManager.setAgentavatar(agentName, intent.getStringExtra("agentavatar"));
				agentConnected = true;
				progressLayout.setVisibility(View.GONE);
				if (productInfo != null && productInfo.length() > 0) {
					KFTools.sendMessage(workgroupName, "\u7cfb\u7edf\u63d0\u793a:" + productInfo, agentName, "0", sessionID(), "txt", KFChatActivity.this);
				}
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK")) {
				String packetId = intent.getStringExtra("msgpacketid");
				int size = chatEntities.size();
				for (int i = 0; i < size; i++) {
					KFChatEntity entity = chatEntities.get(i);
					if (null != entity.getMsgid() && entity.getMsgid().equals(packetId)) {
						chatEntities.get(i).setSendstatus(2);
					}
				}
				chatAdapter.notifyDataSetChanged();
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU")) {
				if (intent.getStringExtra("none").trim().equals("true")) {
					showMenuButton.setVisibility(View.GONE);
					return;
				}
				if (menu1Label.trim().length() == 0) {
					menu1Label = intent.getStringExtra("label");
					menu1Url = intent.getStringExtra("url");
					menuButton1.setText(menu1Label);
				}
				else if (menu2Label.trim().length() == 0) {
					menu2Label = intent.getStringExtra("label");
					menu2Url = intent.getStringExtra("url");
					menuButton2.setText(menu2Label);
				}
				else if (menu3Label.trim().length() == 0) {
					menu3Label = intent.getStringExtra("label");
					menu3Url = intent.getStringExtra("url");
					menuButton3.setText(menu3Label);
				}
				showMenuButton.setVisibility(View.VISIBLE);
			}
			else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE")) {
				RobotJoinChat robot = (RobotJoinChat) intent.getParcelableExtra("robot");
				if (robot == null) {
					return;
				}
				if (workgroupName.equals(robot.getWorkgroupname())) {
					String content;
					if (robot.getWelcometext().equals("none")) {
						content = "robot_message:" + getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_not_set"));
					}
					else {
						content = "robot_message:" + robot.getWelcometext();
					}
					for (int i = 0; i < robot.getItems().size(); i++) {
						QuestionItem item = (QuestionItem) robot.getItems().get(i);
						content = content + "\n\n" + item.getQid() + ":" + item.getQuestion();
					}
					String routeText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));
					content = content + "\n\n02:" + routeText;
					String packetId = KFUtils.getMessageId();
					KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), packetId, robot.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
					KFChatEntity entity = new KFChatEntity();
					entity.setMsgid(packetId);
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
					entity.setIssend(0);
					entity.setContent(content);
					entity.setVoicelength("0");
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
					KFUtils.doVibrate(getApplicationContext());
				}
			}
			else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE")) {
				KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
				RobotQueryAnswer robot = (RobotQueryAnswer) intent.getParcelableExtra("robot");
				if (robot == null || robot.getWorkgroupname() == null || robot.getAnswertext() == null) {
					return;
				}
				if (workgroupName.equals(robot.getWorkgroupname())) {
					String content = "robot_message:" + robot.getAnswertext();
					for (int i = 0; i < robot.getItems().size(); i++) {
						QuestionItem item = (QuestionItem) robot.getItems().get(i);
						content = content + "\n\n" + item.getQid() + ":" + item.getQuestion();
					}
					String packetId = KFUtils.getMessageId();
					KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), packetId, robot.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
					KFChatEntity entity = new KFChatEntity();
					entity.setMsgid(packetId);
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
					entity.setIssend(0);
					entity.setContent(content);
					entity.setVoicelength("0");
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
				}
			}
			else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE")) {
				KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
				RobotQueryAnswerBymsg robot = (RobotQueryAnswerBymsg) intent.getParcelableExtra("robot");
				if (workgroupName.equals(robot.getWorkgroupname())) {
					String content;
					if (robot.getItems().isEmpty()) {
						String noAnswerText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_no_answer_found"));
						String getDefaultText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_get_default"));
						content = "robot_message:" + noAnswerText;
						content = content + "\n\n01:" + getDefaultText;
					}
					else {
						content = "robot_message:" + getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_founded_answers"));
						for (int i = 0; i < robot.getItems().size(); i++) {
							QuestionItem item = (QuestionItem) robot.getItems().get(i);
							content = content + "\n\n" + item.getQid() + ":" + item.getQuestion();
						}
					}
					String routeText = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_robot_route_human_service"));
					content = content + "\n\n02:" + routeText;
					String packetId = KFUtils.getMessageId();
					KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sessionID(), packetId, robot.getWorkgroupname(), KFConstants.ZALTETRO_ROBOT_NAME, content, 0, 1, 2, "0");
					KFChatEntity entity = new KFChatEntity();
					entity.setMsgid(packetId);
					entity.setTimestamp(KFUtils.getDate());
					entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
					entity.setIssend(0);
					entity.setContent(content);
					entity.setVoicelength("0");
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
				}
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO")) {
				agentName = intent.getStringExtra("agentname");
				settingsManager.setAgentnickname(agentName, intent.getStringExtra("agentnickname"));
				settingsManager.setAgentavatar(agentName, intent.getStringExtra("agentavatar"));
				workgroupName = intent.getStringExtra("workgroupname");
				if (!agentConnected) {
					agentConnected = true;
					progressLayout.setVisibility(View.GONE);
				}
			}
			else if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOW")) {
				MsgPreKnow msgPreKnow = (MsgPreKnow) intent.getParcelableExtra("msgpreknow");
				String inputText = KFExpressionUtil.faceToCN(KFChatActivity.this, inputEditText.getText().toString().trim());
				KFAPIs.msgPreKnowBack(workgroupName, msgPreKnow.getM_agentjid(), inputText, KFChatActivity.this);
			}
			else if (action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_RETRACT")) {
				String messageId = intent.getStringExtra("messageid");
				KFLog.d("message-retract:" + messageId);
				KFMessageHelper.updateMessageAsRetracted(messageId);
				int size = chatEntities.size();
				for (int i = 0; i < size; i++) {
					KFChatEntity entity = chatEntities.get(i);
					if (null != entity.getMsgid() && entity.getMsgid().equals(messageId)) {
						chatEntities.get(i).setContent("\u63d0\u793a\uff1a \u6d88\u606f\u5df2\u64a4\u56de");
					}
				}
				chatAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Registered in onStart for media eject, unmount and mount events on "file" URIs. Each such
	 * event resets the recorder.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recorder.reset();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfvip_chat"));
			
		emotionMaps = new KFEmotionMaps(this);

		settingsManager = KFSettingsManager.getSettingsManager(this);
	
		chatClosed = false;
		agentConnected = false;
		// noAgent starts true, so until an agent is known text goes to the robot and the back key
		// exits without confirmation.
		noAgent = true;
		instance = this;
		
		/* 録音 */
		// Initialize variables.
		recorder = new KFRecorder(this);
		recorder.setOnStateChangedListener(this);
    	recorderReceiver = new RecorderReceiver();
		remainingTimeCalculator = new KFRemainingTimeCalculator();

		// Restores a recorder sample and its size limit that onSaveInstanceState stored under
		// "recorder_state".
		if (savedInstanceState != null) {
            Bundle recorderState = savedInstanceState.getBundle("recorder_state");
            if (recorderState != null) {
                recorder.restoreState(recorderState);
                maxFileSize = recorderState.getLong("max_file_size", -1);
            }
        }
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		workgroupName = getIntent().getStringExtra("workgroup");	
		
		// 进入时，强制所有消息为已读
		KFMessageHelper.getMessageHelper(this).markAllAsRead(workgroupName);
		
		chatTitle =  getIntent().getStringExtra("title");
		productInfo = getIntent().getStringExtra("product");
		showMenu =  getIntent().getBooleanExtra("menu", false);	
		isRobot = getIntent().getBooleanExtra("robot", false);
		mustRate = getIntent().getBooleanExtra("mustrate", false);
		feedbackEnabled = getIntent().getBooleanExtra("feedback", false);
		showGoodsLayout = getIntent().getBooleanExtra("showgoodslayout", false);
		goodsImageUrl = getIntent().getStringExtra("goodsimageviewurl");
		goodsTitle = getIntent().getStringExtra("goodstitledetail");
		goodsPrice = getIntent().getStringExtra("goodsprice");
		goodsWebUrl = getIntent().getStringExtra("goodsweburl");
		goodsCallbackId = getIntent().getStringExtra("goodscallbackid");
		
		historyCount = getIntent().getIntExtra("count", 0);
		// Example: a "count" extra of -4 becomes 0, and then historyPageSize = 5. A count of 8
		// gives a page size of 8.
		historyCount = (historyCount >=0) ? historyCount : 0;  
		historyPageSize = (historyCount >= KFChatActivity.HISTORY_PAGE_SIZE) ? historyCount :  KFChatActivity.HISTORY_PAGE_SIZE;
		
		kefuAvatarUrl =  getIntent().getStringExtra("kefuavatarurl");
		userAvatarUrl = getIntent().getStringExtra("useravatarurl");

		agentName = settingsManager.getAgentname(workgroupName);
		sessionId = settingsManager.getChatSessionId(workgroupName);
		
		menu1Label = ""; 
		menu1Url = ""; 
		menu2Label = ""; 
		menu2Url = ""; 
		menu3Label = ""; 
		menu3Url = "";
		
		// Must run before the join branch below, which sets progressLayout's visibility.
		initViews();
		
		if(!KFNetworkUtils.isNetConnected(this)){
			KFUtils.showToast("zaltetro_network_disconnected", this);
		}
		else{
			// Logs in as a visitor only when the connection is down. When the network itself is
			// down, only a toast is shown.
			if(!KFAPIs.isConnected())
				KFAPIs.visitorLogin(this);		
		}
		
		if(showMenu){
			KFAPIs.requestMenu(workgroupName, this);
		}
		
		// A stored agent of "visitor" means there is no open session. A robot joins at once, while
		// a human queue is polled by joinChatRunnable with 30 one-second ticks.
		if(agentName.equals("visitor")){
			joinRetryCount = 30;
			
			if(isRobot){
				KFAPIs.robotJoinChat(workgroupName, this);	
				this.progressLayout.setVisibility(View.GONE);
			}
			else{						
				joinHandler.post(joinChatRunnable);
			}
	
			// A new session loads historyCount stored messages (none for 0). A resumed session
			// loads historyPageSize, so at least 5.
			if(historyCount == 0)
				chatEntities = new ArrayList<KFChatEntity>();
			else
				chatEntities = KFMessageHelper.getMessages(workgroupName, 0, historyCount);

		}	
		else{
			if(isRobot){
				KFAPIs.robotJoinChat(workgroupName, this);	
			}					
			this.progressLayout.setVisibility(View.GONE);
				
		
			chatEntities = KFMessageHelper.getMessages(workgroupName, 0, historyPageSize);
		}
		
		// The adapter wraps the same list object, so later edits to chatEntities appear after
		// notifyDataSetChanged.
		chatAdapter = new KFChatAdapter(this, workgroupName, chatEntities, kefuAvatarUrl, userAvatarUrl);
		messageListView.setAdapter(chatAdapter);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		if (receiversRegistered) {
			return;
		}
		receiversRegistered = true;
		
		// Listen for media mount/unmount events
		IntentFilter iFilter = new IntentFilter(); 
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, iFilter);
		
		IntentFilter xmppFilter = new IntentFilter();
		
		xmppFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
		xmppFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
		xmppFilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
		xmppFilter.addAction("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
		xmppFilter.addAction("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO");
		
		xmppFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE");
		xmppFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
		xmppFilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
		xmppFilter.addAction("com.zaltetro.lib.action.WORKGROUP_MESSAGE_RETRACT");
		
		xmppFilter.addAction("com.zaltetro.lib.action.MSG_PRE_KNOW");
		registerReceiver(xmppReceiver, xmppFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refresh the chat messagess.
		chatAdapter = new KFChatAdapter(KFChatActivity.this, workgroupName, chatEntities, kefuAvatarUrl, userAvatarUrl);
		messageListView.setAdapter(chatAdapter);	
		
		messageListView.scrollToBottom();
		
		// If we have just re-started this activity, reset the recorder.
		if (recorderNeedsReset) {
			// recorderNeedsReset is set in onPause, so a resume that follows a pause starts from a
			// reset recorder.
			recorder.reset();
		}
		
		recorderNeedsReset = false;
		
		// If we're coming back and we've got an existing recording.
		if (!recorder.syncStateWithService()) {    
			recorder.reset();
		}
		
		// Set the recorder state.
        if (recorder.state() == 1) {
        	
			if(!recorder.sampleFile().getName().endsWith(".amr")) {
            	recorder.reset();
            } else {
            	remainingTimeCalculator.setBitRate(16384);
            }
        }
        else{
        	// Reset if the previous sample file no longer exists.
			File kFRecorderFile = recorder.sampleFile();
			if(kFRecorderFile != null && !kFRecorderFile.exists()) {  
				recorder.reset();  
			}
        }
		
		// Registered here and unregistered in onPause, so each register has a matching unregister.
		IntentFilter recorderFilter = new IntentFilter(); 
		recorderFilter.addAction("com.android.soundrecorder.broadcast");
		registerReceiver(recorderReceiver, recorderFilter);
        
		// Recording Service
		if(KFRecorderService.isRecording()) {
			Intent intent = new Intent(this, KFRecorderService.class);
	    	intent.putExtra("action_type", 4);
			startService(intent);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
        // Stops the recorder unless it is in state 1 with no keep-recording flag and no size
        // limit. It then cancels the notification under a fixed id.
        if (recorder.state() != 1 || keepRecording || maxFileSize != -1) {
    		recorder.stop();
    	    NotificationManager mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	    mNotificationMgr.cancel(62343234);
        }
		
		if (recorderReceiver != null) {
			unregisterReceiver(recorderReceiver);
		}
		// Makes the next onResume reset the recorder.
		recorderNeedsReset = true;
		
		// Recording Service
		if(KFRecorderService.isRecording()) {
			Intent intent = new Intent(this, KFRecorderService.class);
	    	intent.putExtra("action_type", 3);
			startService(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		KFLog.d("onstop");
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static instance, drops the view references, and unregisters the two receivers
		// that onStart registered. Nulling the receivers keeps a second pass from unregistering
		// them again.
		super.onDestroy(); 	
		
		instance = null;
		
		progressLayout = null;
		progressBar = null;
		waitingText = null;
		messageListView = null;
		showMenuButton  = null;	
		voiceButton = null;
		inputEditText = null;
		recordVoiceButton = null;
		plusButton = null;
		menuButton1 = null;
		menuButton2 = null;
		menuButton3 = null;
		inputBar = null;
		menuBar = null;	
		voiceHintView = null;	
		voiceHintLayout = null;
		voiceHintCancelLayout = null;
		voiceHintTextRecordLayout = null;
		voiceHintTextCancelLayout = null;
		voiceAmpImage = null;
		emotionLayout = null;
		emotionViewPager = null;
		emotionAdapter = null;
		emotionMaps = null;
		pageIndicator1 = null;
		pageIndicator2 = null;
		pageIndicator3 = null;
		pageIndicator4 = null;
		pageIndicator5 = null;
		plusLayout = null;
		
		goodsImageView = null;
		goodsTitleView = null;
		goodsPriceView = null;
		goodsSendButton = null;
		
		if(mediaReceiver != null){
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		
		if(xmppReceiver != null){
			unregisterReceiver(xmppReceiver);
			xmppReceiver = null;
		}
		
		Runtime.getRuntime().gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		KFLog.d("orientation changed");
	}	
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (recorder.sampleLength() == 0) {
			return;
		}
        Bundle recorderState = new Bundle();
        
        if (recorder.state() != 1) {
            recorder.saveState(recorderState);
        }
        
        recorderState.putLong("max_file_size", maxFileSize);
        outState.putBundle("recorder_state", recorderState);
	}
	
	/**
	 * Broadcasts a "pause" command to the music service action, so playback does not run during
	 * recording.
	 */
	private void pauseMusic() {    	
    	Intent intent2 = new Intent("com.android.music.musicservicecommand");
    	intent2.putExtra("command", "pause");
    	sendBroadcast(intent2);   	
    }
	
	@SuppressLint("InlinedApi")
	private void startVoiceRecording(String fileName){
	       // We record the sound in ".amr" files with default settings.
		remainingTimeCalculator.reset();
	        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        	KFUtils.showToast("zaltetro_record_voice_insert_sdcard", this);
	        } else if (!remainingTimeCalculator.diskSpaceAvailable()) {
	        	KFUtils.showToast("zaltetro_record_voice_sdcard_full", this);
	        } else {
	        	
	        	// 如果正在播放音乐，一起开始录音，那么就先暂停音乐
	        	this.pauseMusic();
	        	
	            remainingTimeCalculator.setBitRate(16384);     
	            recorder.startRecording(MediaRecorder.OutputFormat.AMR_NB, fileName, ".amr", false, maxFileSize);
	            
	            // With a size limit, the calculator tracks the new sample file against that limit.
	            if (maxFileSize != -1) {
	            	  remainingTimeCalculator.setFileSizeLimit(
	            		recorder.sampleFile(), maxFileSize);
				}
	        }	    
	}
	
	/**
	 * Called on ACTION_DOWN once permissions are granted. It records the start time that onTouch
	 * later subtracts and names the file "<user>_to_<workgroup>_<timestamp>".
	 */
	private void startVoiceInput(){
		
		recording = true;
		
		voiceHintView.setVisibility(View.VISIBLE);
		
		voiceStartTime = System.currentTimeMillis();
		
		// Generate a voice file name
		voiceFileName = settingsManager.getUsername()+"_to_"+workgroupName+"_"+KFUtils.getVoiceTimestamp();
		startVoiceRecording(voiceFileName);
		
		// Change Mic image
		uiHandler.postDelayed(voiceLevelUpdater, 100);			
	}
	
	/**
	 * Runs on every finger release, both for sends and for cancels. It stops the level updater and
	 * the recorder and puts the amplitude icon back to its first frame. onTouch renames the file
	 * afterwards when sending.
	 */
	private void cancelVoiceInput(){
		recording = false;
		uiHandler.removeCallbacks(voiceLevelUpdater);
		recorder.stop();
		
		recorder.reset();
		voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
	}
	
	/**
	 * Reschedules itself every 100 ms until cancelVoiceInput removes it, so the icon follows the
	 * live amplitude.
	 */
	private Runnable voiceLevelUpdater = new Runnable() {
		@Override
		public void run() {
				updateAmplitudeIcon();
				uiHandler.postDelayed(voiceLevelUpdater, 100);	
		}
	};
	
	/**
	 * Maps the amplitude level to a frame: 0 shows amp1, 3 shows amp4, and 6 or more shows amp7.
	 */
	private void updateAmplitudeIcon() {
		int amp = (int) recorder.getAmplitude();
		
		switch (amp) {
		case 0:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp1"));
			break;
		case 1:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp2"));
			break;
		case 2:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp3"));
			break;
		case 3:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp4"));
			break;
		case 4:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp5"));
			break;
		case 5:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp6"));
			break;
		case 6:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));
			break;
		default:
			voiceAmpImage.setImageResource(KFResUtil.getResofR(this).getDrawable("zaltetro_voice_rcd_hint_amp7"));break;
		}
	}
	
	/**
	 * Looks up each view by name through KFResUtil and attaches listeners. The goods panel, the
	 * list's long-press, scroll and pull-to-refresh handlers, the input bar and the emotion pager
	 * are all set up here.
	 */
	private void initViews(){
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		
		//修改标题
		if(chatTitle != null){
			((TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"))).setText(chatTitle);
		}
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn")).setOnClickListener(this);
		
		progressLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_layout"));	
		progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting"));
		waitingText = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_progressbar_waiting_textview"));

		if(showGoodsLayout)
			findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout")).setVisibility(View.VISIBLE);
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout")).setOnClickListener(this);
		
		goodsImageView = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_imageview"));
	    // Loads the goods image from goodsImageUrl and fills the title and price from the intent
	    // extras.
	    KFImageLoader.getInstance(this).displayImage(goodsImageUrl, goodsImageView, false);
	    goodsImageView.setOnClickListener(this);
	    
	    goodsTitleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_introduction_textview"));
	    goodsTitleView.setText(goodsTitle);
	    goodsTitleView.setOnClickListener(this);
	    
	    goodsPriceView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_price_textview"));
	    goodsPriceView.setText(goodsPrice);
	    goodsPriceView.setOnClickListener(this);
	    
	    goodsSendButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_goods_sendbtn"));
	    goodsSendButton.setOnClickListener(this);
	    
		messageListView = (KFPullToRefreshListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_message_content_listview"));
        // On a long press of a valid row, opens KFLongPressMsgDialog for that position. The flag
        // is true for image, location, voice or picture-file content and false for plain text.
        // Returns false on Flyme devices or for positions outside the list.
        messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()  
        {  
             @Override  
             public boolean onItemLongClick(AdapterView<?> parent, View view,  
                         final int position, long id)  
             {  
             	if(position >= 0 && position <= (chatEntities.size()-1)){
                 	if(KFUtils.isFlyme()){
                 		return false;
                 	}
                 	else {
                 		TextView contentTextView = (TextView) view;
        				// Turns off auto-linking on the pressed view and refreshes the adapter
        				// before the dialog opens.
        				contentTextView.setAutoLinkMask(0);
        				chatAdapter.notifyDataSetChanged();
        				
                 		KFChatEntity entity = chatEntities.get(position);
                 		
                 		if(!entity.getContent().startsWith("<img") &&
							   !entity.getContent().startsWith("zaltetro_location:") &&
                           	   !entity.getContent().endsWith(".amr") &&
                         	   !entity.getContent().endsWith(".jpg") &&
                         	   !entity.getContent().endsWith(".jpeg") &&
                         	   !entity.getContent().endsWith(".png") &&
                         	   !entity.getContent().endsWith(".bmp") &&
                         	   !entity.getContent().endsWith(".gif")){
                 			KFLongPressMsgDialog dialog = new KFLongPressMsgDialog(KFChatActivity.this, position, false);
                 			dialog.setOnDismissListener(KFChatActivity.this);
                     		dialog.show();
                 		}
                 		else{
                 			KFLongPressMsgDialog dialog = new KFLongPressMsgDialog(KFChatActivity.this, position, true);
                 			dialog.setOnDismissListener(KFChatActivity.this);
                     		dialog.show();
                 		}
                		
                     	return true;
                 	}
             	}
             	else{
             		return false;
             	}		
             }                        
        });
        // Any scroll state change hides the soft keyboard and both the emotion and plus panels.
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
                emotionLayout.setVisibility(View.GONE);
                plusLayout.setVisibility(View.GONE);
			}		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
        
        messageListView.setOnRefreshListener(new KFPullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(KFPullToRefreshBase<ListView> refreshView) {
            	// The worker thread posts straight back to the UI thread, so chatEntities and the
            	// adapter are changed only on the UI thread.
            	new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Load the next page of older messages.
									int startIndex = chatEntities.size();
									// Older messages start at the current list size. For example,
									// with 12 entries shown and a page size of 5, store offsets 12
									// to 16 are added, and the list is then sorted by
									// KFChatEntity's natural order.
									ArrayList<KFChatEntity> moreChatEntities = KFMessageHelper.getMessages(workgroupName, startIndex, historyPageSize);
									for(int i=0; i<moreChatEntities.size(); i++){
										chatEntities.add(moreChatEntities.get(i));	
									}	
									
									Collections.sort(chatEntities);
									
									chatAdapter.notifyDataSetChanged();
                                messageListView.onRefreshComplete();
                            }
                        });
                    }
                }).start();
            }
        });
        
   		// Stays hidden until a WORKGROUP_REQUEST_MENU broadcast brings a label.
   		showMenuButton  = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu"));
   		showMenuButton.setOnClickListener(this);
   		showMenuButton.setVisibility(View.GONE);
		
		voiceButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice"));
		voiceButton.setOnClickListener(this);
		inputEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_edittext"));
		inputEditText.addTextChangedListener(inputWatcher);
		recordVoiceButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn"));
		recordVoiceButton.setOnTouchListener(this);
		plusButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus"));
		plusButton.setOnClickListener(this);
		
		menuButton1 = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1"));
		menuButton1.setOnClickListener(this);
		menuButton2 = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2"));
		menuButton2.setOnClickListener(this);
		menuButton3 = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3"));
		menuButton3.setOnClickListener(this);
		
		inputBar = (RelativeLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_inputbar"));
		menuBar = (LinearLayout)findViewById(KFResUtil.getResofR(this).getId("zaltetro_bottom_menubar"));
		
        voiceHintView = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hintview"));
 
        voiceHintLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_layout"));
        voiceHintCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_cancel_layout"));
        
        voiceAmpImage = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_amp"));
        
        voiceHintTextRecordLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_record_layout"));
        voiceHintTextCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_voice_record_hint_text_cancel_layout"));  

		emotionLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_relativelayout"));
		
        // The pager gets its pages from emotionMaps. onPageSelected then keeps emotionPage and the
        // five indicators in step.
        emotionAdapter = new KFEmotionPagerAdapter(emotionMaps.getGridViewArrayList());
		
		emotionViewPager = (ViewPager) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotion_viewpager"));
		emotionViewPager.setAdapter(emotionAdapter);
		emotionViewPager.addOnPageChangeListener(this);
        
        pageIndicator1 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_1"));
        pageIndicator2 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_2"));
        pageIndicator3 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_3"));
        pageIndicator4 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_4"));
        pageIndicator5 = (ImageView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_emotionview_pageindicator_imageview_5"));
        
        
        plusLayout = (LinearLayout) findViewById(KFResUtil.getResofR(this).getId("zaltetro_plus_relativelayout"));
	}
 	
	/**
	 * Switches the plus button between "send" (text present) and "plus" (empty). onClick reads the
	 * button's text length to decide whether a tap sends the draft or toggles the plus panel.
	 */
	private TextWatcher inputWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.length() > 0){
				plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_inputbar_sendbtn"));
				plusButton.setText(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_inputbar_send")));
			}	
			else{
				plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_inputbar_plus"));
				plusButton.setText(null);
			}
			
		}	
	};

	/**
	 * Handles hold-to-talk on the record button. Moving above the button (y < 0) switches the hint
	 * to "cancel", and lifting there discards the clip. Lifting over the button sends it if its
	 * length is 1 to 60 seconds. Returns false so the button still gets normal touch handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId()==KFResUtil.getResofR(this).getId("zaltetro_inputbar_recordvoicebtn")){
			if (event.getAction()==MotionEvent.ACTION_UP) {
				if(!recording)
					return false;
				
				voiceHintView.setVisibility(View.GONE);
				
				voiceEndTime = System.currentTimeMillis();
				
				cancelVoiceInput();
				
			    if (event.getY() >= 0) {
			    	// Whole seconds by integer division: a 2500 ms hold gives 2, and 900 ms gives
			    	// 0, which is rejected as too short. Anything over 60 is rejected as too long.
			    	voiceLength = (int) (voiceEndTime - voiceStartTime)
							/ 1000;
					if (voiceLength < 1) {
						KFUtils.showToast("zaltetro_record_voice_too_short", this);
					} else if(voiceLength > 60){
			    		KFUtils.showToast("zaltetro_record_voice_too_long", this);
					} 
					else {
						// Robot sessions refuse voice after the clip is recorded, so the file
						// stays under its original name.
						if(isRobot){
							KFUtils.showToast("zaltetro_robot_cannot_send_voice", this);
							return false;
						}
					
						String voiceFullPath = KFFileUtils.getVoiceWritePath(voiceFileName+".amr");
						
						// 将后缀名称改为录音完成后的_多少秒.amr
						File file = new File(voiceFullPath);
					
						// Appends the length to the file name before upload. For example,
						// ".../u_to_wg_ts.amr" becomes ".../u_to_wg_ts_2.amr" for a 2-second clip.
						final String voiceFullPathShort = voiceFullPath.substring(0, voiceFullPath.lastIndexOf("/") + 1);
						String voiceFullName = voiceFullPath.substring(voiceFullPath.lastIndexOf("/")+1);
						String voiceNameNoAmr = voiceFullName.substring(0, voiceFullName.lastIndexOf("."));
						
						String newFullName = voiceNameNoAmr+"_"+voiceLength+".amr";
						String newFullPath = voiceFullPathShort+newFullName;
						
						
						file.renameTo(new File(newFullPath));
                        String sid = sessionID();

						// The voice entity is shown at once with status 2 and is not written to
						// the store here. UploadFileTask gets the same session id so both agree.
						KFChatEntity entity = new KFChatEntity();
						entity.setTimestamp(KFUtils.getDate());
						entity.setIssend((isRobot?2:1));
						entity.setSessionid(sid);
						entity.setContent(newFullPath);
						entity.setVoicelength(String.valueOf(voiceLength));
						entity.setSendstatus(2);
						
						chatEntities.add(entity);
						chatAdapter.notifyDataSetChanged();
						messageListView.scrollToBottom();
						
						// Upload local file to server
						KFNetworkUtils networkUtils = new KFNetworkUtils();
						networkUtils.new UploadFileTask(workgroupName, agentName, String.valueOf(voiceLength), newFullPath, sid, this ).execute(new String[]{newFullPath});
					}
				}
			}
			else if(event.getAction()==MotionEvent.ACTION_DOWN) {
				// On API 23 and above, recording starts only if microphone and storage are both
				// granted. Otherwise a dialog asks and then requests them with code 5, which
				// onRequestPermissionsResult handles.
				if(Build.VERSION.SDK_INT>=23){
					//先判断有没有权限
                    int recordSelfPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                    int externalstorageSelfPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (recordSelfPermission == PackageManager.PERMISSION_GRANTED && externalstorageSelfPermission == PackageManager.PERMISSION_GRANTED) {
                        startVoiceInput();
                    } else {
                        new AlertDialog.Builder(KFChatActivity.this)
                                .setMessage(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_record_permission_tip")))
                                .setPositiveButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_ok")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(KFChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                                    }
                                })
                                .setNegativeButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_cancel")), null)
                                .create().show();
                    }
				}else{
                    startVoiceInput();
                }
			}
			// Runs for every event on the button, including moves, so the record/cancel hint
			// follows the finger as it crosses the top edge.
			if(event.getY() < 0){
				voiceHintLayout.setVisibility(View.GONE);
		        voiceHintCancelLayout.setVisibility(View.VISIBLE);
		        voiceHintTextRecordLayout.setVisibility(View.GONE);
		        voiceHintTextCancelLayout.setVisibility(View.VISIBLE);
			}
			else{
				voiceHintLayout.setVisibility(View.VISIBLE);
		        voiceHintCancelLayout.setVisibility(View.GONE);
		        voiceHintTextRecordLayout.setVisibility(View.VISIBLE);
		        voiceHintTextCancelLayout.setVisibility(View.GONE);
			}
		}
		return false;
	}
	
	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")){				
			handleBackAction();
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_rightbtn")){				
			// The host's listener takes over only when it declines the default action. Otherwise
			// the settings screen opens with request code 3, whose "doclear" result
			// onActivityResult handles.
			if(settingsManager.chatUiListener != null && settingsManager.chatUiListener.useTopRightBtnDefaultAction() == false){
				settingsManager.chatUiListener.OnChatActivityTopRightButtonClicked();
    		}
    		else{
				Intent intent = new Intent(this, KFSettingsActivity.class);
				intent.putExtra("workgroupname", workgroupName);
				startActivityForResult(intent, 3);
    		}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_progressbar_goto_faq_button")){			
			if(settingsManager.chatUiListener != null && settingsManager.chatUiListener.userSelfFaqAction()){
				settingsManager.chatUiListener.OnFaqButtonClicked();
    		}
    		else{
				KFAPIs.showFAQ(KFChatActivity.this, workgroupName);
			}			
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_showmenu")){
			inputBar.setVisibility(View.GONE);
			menuBar.setVisibility(View.VISIBLE);
			
			plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_voice")){
			if(recordVoiceButton.getVisibility()==View.GONE){ // 如果隐藏，显示录音
				KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
				recordVoiceButton.setVisibility(View.VISIBLE);
				emotionLayout.setVisibility(View.GONE);
				plusLayout.setVisibility(View.GONE);
				voiceButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_inputbar_keybtn"));
			}
			else{ // 如果当前为显示，那么隐藏
				recordVoiceButton.setVisibility(View.GONE);
				voiceButton.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_inputbar_voicebtn"));
			}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_emotionbtn")){
			if(emotionLayout.getVisibility()==View.GONE){
				KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
        		
				// The keyboard is hidden first and the panel is shown 30 ms later, so the two are
				// not on screen at the same time.
				new Handler().postDelayed(new Runnable() {  
				      
				    @Override
				    public void run() {    
				    	emotionLayout.setVisibility(View.VISIBLE);
				    	plusLayout.setVisibility(View.GONE);
				    	
				    }    
				}, 30);  
			}
			else{
				emotionLayout.setVisibility(View.GONE);
			}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_inputbar_plus")){
			if(plusButton.getText().toString().length()>0){
				
				// Needs a live XMPP connection. If it is down, a toast is shown, a visitor login
				// is started and the draft is kept.
				if(!XmppWorkgroup.isConnected()) {
					KFUtils.showToast("zaltetro_offline_send_again_later", this);
					KFAPIs.visitorLogin(this);
					return;
				}
				
				if(inputEditText.getText().toString().trim().length()>0){
					String messageStr = KFExpressionUtil.faceToCN(this, inputEditText.getText().toString().trim());
					String sid = sessionID();

					String packetId = KFUtils.getMessageId();
					// With a human agent, the row is stored with status 1 and sent, then shown as
					// pending until an ACK sets 2. In robot or no-agent mode the text becomes a
					// robot query and is stored and shown as settled (2).
					if(!isRobot && !noAgent){
						KFMessageHelper.getMessageHelper(this).addMessage(sid, packetId, workgroupName, agentName, messageStr, 1 , 1, 1, "0");
						
						KFTools.sendMessage(workgroupName, messageStr, agentName, packetId, sid, "txt", this);
					}					
					else{						
						KFAPIs.robotQueryAnswerBymsg(workgroupName, messageStr, this);
						
						KFMessageHelper.getMessageHelper(this).addMessage(sid, packetId, workgroupName, agentName, messageStr, 1 , 1, 2, "0");
					}
						
					KFChatEntity entity = new KFChatEntity();
					entity.setMsgid(packetId); 
					entity.setTimestamp(KFUtils.getDate());
					entity.setIssend(1);
					if(!isRobot && !noAgent)
						entity.setSendstatus(1);
					else
						entity.setSendstatus(2);
					entity.setContent(messageStr);
					entity.setSessionid(sid);
					
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
									
					inputEditText.setText("");
					
					// After 30 000 ms, a row still at stored status 1 is marked failed (3).
					this.timerDelayUpdateMsgSendStatus((1000*30), packetId);
				}					
			}
			else{
				if(plusLayout.getVisibility()==View.GONE){
					KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
					
					new Handler().postDelayed(new Runnable() {  
					      
					    @Override
					    public void run() {    
					    	plusLayout.setVisibility(View.VISIBLE);
							emotionLayout.setVisibility(View.GONE);
					    }    
					}, 30);  					
				}
				else{
					plusLayout.setVisibility(View.GONE);
				}				
			}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_hidemenu")){
			inputBar.setVisibility(View.VISIBLE);
			menuBar.setVisibility(View.GONE);
			
			plusLayout.setVisibility(View.GONE);
			emotionLayout.setVisibility(View.GONE);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_1")){
			Intent intent = new Intent(this, KFWebBrowserActivity.class);
			intent.putExtra("ismenu", true);
			intent.putExtra("title",menu1Label);
			intent.putExtra("url",menu1Url);
			startActivity(intent);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_2")){
			Intent intent = new Intent(this, KFWebBrowserActivity.class);
			intent.putExtra("ismenu", true);
			intent.putExtra("title",menu2Label);
			intent.putExtra("url",menu2Url);
			startActivity(intent);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_menubar_menubtn_3")){
			Intent intent = new Intent(this, KFWebBrowserActivity.class);
			intent.putExtra("ismenu", true);
			intent.putExtra("title",menu3Label);
			intent.putExtra("url",menu3Url);
			startActivity(intent);
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_pick_picture_btn")){	
			this.pickPicture();	
		}		
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_take_picture_btn")){	
		    // Same permission flow as recording, with camera and storage and request code 6.
		    if (Build.VERSION.SDK_INT >= 23) {
                //先判断有没有权限
                int cameraSelfPermission = checkSelfPermission(Manifest.permission.CAMERA);
                int externalStorageSelfPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (cameraSelfPermission == PackageManager.PERMISSION_GRANTED&&externalStorageSelfPermission==PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(KFResUtil.getResofR(this).getString("zaltetro_camera_permission_tip")))
                            .setPositiveButton(getString(KFResUtil.getResofR(this).getString("zaltetro_ok")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(KFChatActivity.this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
                                }
                            })
                            .setNegativeButton(getString(KFResUtil.getResofR(this).getString("zaltetro_cancel")),null)
                            .create().show();
                }
            }else{
                takePicture();
            }
		}		
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_show_faq_btn")){			
			if(settingsManager.chatUiListener != null && settingsManager.chatUiListener.userSelfFaqAction()){
				settingsManager.chatUiListener.OnFaqButtonClicked();
    		}
    		else{
    			KFAPIs.showFAQ(KFChatActivity.this, workgroupName);
			}
		}
		else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_plus_rate_btn")){
			showRateDialog(agentName, false);
		}else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_detail_rlayout")){
			if(settingsManager.chatUiListener != null){
				settingsManager.chatUiListener.OnEcGoodsInfoClicked(goodsCallbackId);
    		}
		}else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_imageview")){
			if(settingsManager.chatUiListener != null){
				settingsManager.chatUiListener.OnECGoodsImageViewClicked(goodsImageUrl);
    		}
		}else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_introduction_textview")){
			if(settingsManager.chatUiListener != null){
				settingsManager.chatUiListener.OnECGoodsTitleDetailClicked(goodsTitle);
    		}
		}else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_price_textview")){
			if(settingsManager.chatUiListener != null){
				settingsManager.chatUiListener.OnECGoodsPriceClicked(goodsPrice);
    		}
		}else if(v.getId() == KFResUtil.getResofR(this).getId("zaltetro_goods_sendbtn")){
			// Sends the goods page url as a text message to the current agent. Nothing happens
			// when goodsWebUrl is null or blank.
			if(null != goodsWebUrl && goodsWebUrl.trim().length()>0){
				String packetId = KFUtils.getMessageId();
				String sid = sessionID();
				KFMessageHelper.getMessageHelper(this).addMessage(sid, packetId, workgroupName, agentName, goodsWebUrl, 1, 1, 2, "0");
				
				KFTools.sendMessage(workgroupName, goodsWebUrl, agentName, packetId, sid, "txt", this);			
				
				KFChatEntity entity = new KFChatEntity();
				entity.setMsgid(packetId);
				entity.setTimestamp(KFUtils.getDate());
				entity.setIssend(1);
				if(!isRobot && !noAgent)
					entity.setSendstatus(1);
				else
					entity.setSendstatus(2);
				entity.setContent(goodsWebUrl);
				entity.setSessionid(sid);
				
				chatEntities.add(entity);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();
				
				this.timerDelayUpdateMsgSendStatus((1000*30), packetId);
			}
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(noAgent){
				this.chatClosed = true;
    			this.agentConnected = true;
				
				KFUtils.cancelToast();
				finish();
			}
			else{					
				long time = System.currentTimeMillis();
				if(time - lastBackPressTime >= 2000) {  
					KFUtils.showToast("zaltetro_backkeypressed_toast", this);
					lastBackPressTime = time;
				}
				else{
					handleBackAction();	
				}
			}
		}
		return false;
	}
	
	

	/**
	 * Each page holds 21 cells, and the last one (position 20) is delete. Delete removes a whole
	 * 13-character "zaltetro_fNNN" id when one ends at the cursor, otherwise one character.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = emotionPage*21+position;
		if((index+1)%21==0){
			int selection = inputEditText.getSelectionStart();
            Editable text = inputEditText.getText();
            if (selection >= 0
            		&& selection-13 >= 0) {
            	char[] text1 = new char[13];
            	text.getChars(selection-13, selection, text1, 0);
            	String s = String.valueOf(text1);
            	if(s.startsWith("zaltetro_")){
            		text.delete(selection-13, selection);
            	}
            	else{
            		text.delete(selection - 1, selection);
            	}
            }
            else if (selection > 0) {
                text.delete(selection - 1, selection);
            }
		}
		else{		
			String resid = null; 
			// Builds a zero-padded id from index + 1: index 0 gives "zaltetro_f001", index 41
			// gives "zaltetro_f042", and index 99 gives "zaltetro_f100". The resource comes from
			// emotionResIds at the same index.
			if(index<9){
				resid = "zaltetro_f00"+(index+1);
			}
			else if(index<99){
				resid = "zaltetro_f0"+(index+1);
			}
			else{
				resid = "zaltetro_f"+(index+1);
			}
			int resID = emotionMaps.emotionResIds[index];
			
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
			ImageSpan span = new ImageSpan(getApplicationContext(), bitmap);
			SpannableString spannableString = new SpannableString(resid);
			// The image span covers the whole id, so the box shows the picture while its text
			// holds the id. faceToCN converts that text before sending.
			spannableString.setSpan(span, 0, resid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			inputEditText.append(spannableString);
		}
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		emotionPage = position;
		switch (position) {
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
		default:pageIndicator1.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_active")));
		pageIndicator2.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		pageIndicator3.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		pageIndicator4.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		pageIndicator5.setImageDrawable(getResources().getDrawable(KFResUtil.getResofR(this).getDrawable("zaltetro_page_normal")));
		break;
		}		
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		chatAdapter.notifyDataSetChanged();
    }
	@Override
	public void onStateChanged(int state) {
	}

	@Override
	public void onError(int error) {
	}
	
	/**
	 * Needs a connection and a human session. Below API 19 it uses a generic image picker, and
	 * from 19 on it picks from external media. The result returns with request code 2.
	 */
	private void pickPicture() {  
		
		if(!KFAPIs.isConnected()) {
			KFUtils.showToast("zaltetro_offline_send_again_later", this);
			KFAPIs.visitorLogin(this);
			return;
		}
		
		if(isRobot) {
			KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
			return;
		}
		
		Intent intent;

        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        startActivityForResult(intent, 2);
    }
	
	/**
	 * Stores the target file name in pictureFileName, which onActivityResult with request code 1
	 * reads back to find the captured image.
	 */
	private void takePicture() {
		
		if(!KFAPIs.isConnected()) {
			KFUtils.showToast("zaltetro_offline_send_again_later", this);
			KFAPIs.visitorLogin(this);
			return;
		}
		
		if(isRobot) {
			KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
			return;
		}
		
		if(KFFileUtils.isSDCardExist()){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			pictureFileName = settingsManager.getUsername()+"_to_"+workgroupName+"_"+KFUtils.getPictureTimestamp();        
			pictureUri = KFFileUtils.getUri(KFFileUtils.getTempImage(pictureFileName), this);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);  				
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri); 
			startActivityForResult(intent, 1);
		}	
		else{
			KFUtils.showToast("zaltetro_record_voice_no_sdcard_exist", this);
		}
	}
	
	/**
	 * The result comes back with request code 4, and onActivityResult posts a success or failure
	 * notice for it.
	 */
	public void goLeaveMessage() {
		Intent intent = new Intent(KFChatActivity.this, KFLeaveMessageActivity.class);
		intent.putExtra("workgroupname", workgroupName);
		startActivityForResult(intent, 4);	
	}
	
	/**
	 * Handles four request codes: 2 for a picked picture, 1 for a captured photo, 3 for the
	 * settings screen and 4 for leave-message.
	 */
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {		

	    if (requestCode == 2){

	        if (resultCode == Activity.RESULT_OK) { 
	        	
		        if (data == null) {
		        	KFLog.d("data == null");
		        	KFUtils.showToast("zaltetro_choose_picture_error", this);
		        	return;
		        }		       		                
		        pictureUri = data.getData();
		        if(pictureUri == null){	
		        	KFLog.d("m_photourl == null");
		        	KFUtils.showToast("zaltetro_choose_picture_error", this);
		        	return;
		        }
		        
		        // Resolves the picked URI to a file path through MediaStore's DATA column. Without
		        // a cursor it falls back to the URI's own path.
		        String[] proj = { MediaStore.Images.Media.DATA };
		        Cursor cursor = getContentResolver().query(pictureUri, proj, null, null, null);              
		        if(cursor != null) {
		        	KFLog.d("cursor != null");
		            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);	            
		            if(cursor.getCount()>0 && cursor.moveToFirst()){
		            	picturePath = cursor.getString(column_index);
		            }	
		            else{
		            	KFLog.d("cursor.getCount() == 0");
		            }
		            cursor.close();
		        }
		        else{
		        	KFLog.d("cursor == null");
		        	picturePath = pictureUri.getPath();
		        	
		        }
		        
		        if(picturePath != null) {
		        	KFLog.d("m_picturePath != null");
		        	
					String sid = sessionID();

					KFChatEntity entity = new KFChatEntity();
					entity.setTimestamp(KFUtils.getDate());
					entity.setIssend((isRobot?2:1));
					entity.setContent(picturePath);
					entity.setSessionid(sid);
					entity.setSendstatus(2);
					
					chatEntities.add(entity);
					chatAdapter.notifyDataSetChanged();
					messageListView.scrollToBottom();
					
		        	KFNetworkUtils networkUtils = new KFNetworkUtils();
					networkUtils.new UploadImageTask(workgroupName, agentName, sid, this ).execute(new String[]{picturePath});
					
				
				}
		        else{
		        			        	
		        	// When no path can be found, the image is decoded from the URI, saved to the
		        	// SD card as a ".jpg", and that copy is uploaded. The bitmap is recycled once
		        	// the save is done.
		        	try {
						Bitmap pictureBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), pictureUri);					
						if(pictureBitmap != null){
							
							pictureFileName = settingsManager.getUsername()+"_to_"+workgroupName+"_"+KFUtils.getPictureTimestamp()+".jpg";        
							picturePath = KFFileUtils.savePhotoToSDCard(pictureFileName, pictureBitmap);
							
							if(picturePath != null){
								
								String sid = sessionID();

								KFChatEntity entity = new KFChatEntity();
								entity.setTimestamp(KFUtils.getDate());
								entity.setIssend((isRobot?2:1));
								entity.setContent(picturePath);
								entity.setSessionid(sid);
								entity.setSendstatus(2);
								
								chatEntities.add(entity);
								chatAdapter.notifyDataSetChanged();
								messageListView.scrollToBottom();
								
			        			KFNetworkUtils networkUtils = new KFNetworkUtils();
								networkUtils.new UploadImageTask(workgroupName, agentName, sid, this ).execute(new String[]{picturePath});
							}
							else{
								KFLog.d("m_picturePath == null, zaltetro_choose_picture_error_4");
							}

							pictureBitmap.recycle();
						}
						else{
							KFLog.d("m_picturePath == null, zaltetro_choose_picture_error");
							KFUtils.showToast("zaltetro_choose_picture_error", this);
						}
					} catch (FileNotFoundException e) {
						KFLog.d(e.toString());
					} catch (IOException e) {
						KFLog.d(e.toString());
					}

		        }     	
	        }
	    }
        else if (requestCode == 1) {
        	// Shows and uploads the temp image named by pictureFileName. Its status is 2, and the
        	// shared session id keeps the upload and the entity in step.
        	if (resultCode == Activity.RESULT_OK) {	
        		
				String sid = sessionID();

				KFChatEntity entity = new KFChatEntity();
				entity.setTimestamp(KFUtils.getDate());
				entity.setIssend((isRobot?2:1));
				entity.setContent(KFFileUtils.getTempImage(pictureFileName).getPath());
				entity.setSessionid(sid);
				entity.setSendstatus(2);
				
				chatEntities.add(entity);
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();			
        	
        		KFNetworkUtils networkUtils = new KFNetworkUtils();
        		networkUtils.new UploadImageTask(workgroupName, agentName, sid, this ).execute(new String[]{KFFileUtils.getTempImage(pictureFileName).getPath()});	

        	}
        }else if (requestCode == 3) {
        	if (resultCode == Activity.RESULT_OK) {	
        		// A settings result with "doclear" empties the in-memory list.
        		if(Boolean.valueOf(data.getBooleanExtra("doclear", false)) ){
        			chatEntities.clear();
            		chatAdapter.notifyDataSetChanged();
        		}
			}
        }else if (requestCode == 4 && data != null) {
        		Boolean ismessageleaved = data.getBooleanExtra("ismessageleaved", false);
        		String msgContent = "";
        		if(ismessageleaved)
        			msgContent = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_success"));
        		else
        			msgContent = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_failed"));
        		
    			String packetId = KFUtils.getMessageId();
    			KFMessageHelper.getMessageHelper(this).addMessage(sessionID(), packetId, workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, msgContent, 0, 1, 2, "0");
    			
    			KFChatEntity entity = new KFChatEntity();
    			entity.setMsgid(packetId);
    			entity.setTimestamp(KFUtils.getDate());
    			entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
    			entity.setIssend(0);
    			entity.setContent(msgContent);
    			entity.setVoicelength("0");
    			
    			chatEntities.add(entity);			
    			chatAdapter.notifyDataSetChanged();
    			messageListView.scrollToBottom();
        }
	
	}



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 5:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    KFUtils.showToast("zaltetro_record_permission_tip", this);
                }
                break;
            case 6:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    KFUtils.showToast("zaltetro_camera_permission_tip", this);
                }
                break;
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When closechatsession is true, the dialog is opened for closing the chat, and if already
     * rated, rateDialogCallback ends the session at once.
     */
    private void showRateDialog(String agentname, Boolean closechatsession){
		
		if(rated == true){ // 已经rate过
			if(closechatsession)
				rateDialogCallback();
			else
				KFUtils.showToast("zaltetro_already_rated", this);
		}
		else
			new KFRateDialog(workgroupName, agentname, closechatsession, this).show();

	}
    
    /**
     * No agent: just finish. Robot: reset the stored agent, finish, and if an agent was stored and
     * rating is required, run closeChatSession. Human agent: closeChatSession.
     */
    private void handleBackAction(){
    	if(noAgent == true){
			this.chatClosed = true;
			this.agentConnected = true;
			
			KFUtils.cancelToast();
			finish();
    	}
		else if(isRobot){
			settingsManager.setAgentname(workgroupName, "visitor");// 把agentname修改为访客
			this.chatClosed = true;
			this.agentConnected = true;
			
			KFUtils.cancelToast();
			finish();
			
			if(!agentName.equals("visitor") 
					&& mustRate == true){
				this.closeChatSession();
			}
		}
		else{
			closeChatSession();
		}
    }
	
	// 关闭聊天会话
	public void closeChatSession(){
		// With mustRate, the rating dialog is shown with closing requested. Otherwise
		// rateDialogCallback closes the session directly.
		if(this.mustRate) {
			// 关闭前满意度强制调查
			showRateDialog(agentName, true);
		} else {
			rateDialogCallback();
		}
	}
	
	/**
	 * Closes the session on the server, resets the stored agent to "visitor" so the next open
	 * starts a new join, and finishes.
	 */
	public void rateDialogCallback(){
		this.chatClosed = true;
		this.agentConnected = true;
		
		KFAPIs.closeChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, this);  

		settingsManager.setAgentname(workgroupName, "visitor");// 把agentname修改为访客
		KFUtils.cancelToast();
		finish();										
	}
	
	// 离开聊天会话
	public void leaveChatSession(){

		// Unlike rateDialogCallback, this leaves the session without resetting the stored agent
		// name.
		this.chatClosed = true;
		this.agentConnected = true;	

		KFAPIs.leaveChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, this);		

		KFUtils.cancelToast();
		finish();										
	}
	
	// 清空消息记录
    public void clearMsgRecords(){
    	// Clears the store for this workgroup, then the in-memory list.
    	KFMessageHelper.getMessageHelper(this).clearAllMessagesWithWorkgroup(workgroupName);
    	chatEntities.clear();
    	chatAdapter.notifyDataSetChanged();		
	}
    
    // 复制消息
    public void copyMsgRecord(int index){
    	KFChatEntity entity = chatEntities.get(index);
  		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cmb.setText(entity.getContent());
    }
    
    // 删除消息
    public void deleleMsgRecord(int index){
    	// Deletes the stored row by its row id and by its message id before removing it from the
    	// list, so the index must be valid in chatEntities.
    	KFChatEntity entity = chatEntities.get(index);
    	KFMessageHelper.deleteMessageById(entity.getId());				            				
    	KFMessageHelper.deleteMessageByMsgId(entity.getMsgid());
    	chatEntities.remove(index);
    	
    	chatAdapter.notifyDataSetChanged();
    }
    
    // 删除图片和amr消息
    public void deleteImageAmrMsgRecord(int index){
    	// Deletes only by row id. For voice content (".amr" or ".wav") it also deletes the local
    	// file, while image files are kept.
    	KFChatEntity entity = chatEntities.get(index);
    	KFMessageHelper.deleteMessageById(entity.getId());

    	chatEntities.remove(index);
    	chatAdapter.notifyDataSetChanged();
				            				    	
        // 删除源文件
    	if(entity.getContent().endsWith(".amr") ||entity.getContent().endsWith(".wav")){
    		File file = new File(entity.getContent());
    		if(file.exists())
    			file.delete();
    	}
    }
    
    /**
     * Restarts the 30-tick join loop after a 1-second delay.
     */
    public void requestAgain(){    				     		
		joinRetryCount = 30;
		joinHandler.postDelayed(joinChatRunnable, 1000);								            	    				   
    }

    public void cancelRequest() {
        KFAPIs.leaveChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, this);				            				   
		KFUtils.cancelToast();
		finish();
    }
    
    /**
     * Ticks once per second while retries remain and no agent is connected. It requests a join on
     * counts divisible by 3 (30, 27, ..., 3), which is 10 requests over about 30 s. At 0 with no
     * agent, it shows the timeout dialog.
     */
    private Runnable joinChatRunnable  = new Runnable() {
		@Override
		public void run() {
			if(joinRetryCount>0 && agentConnected == false){
				KFLog.d(String.valueOf(joinRetryCount));
				if(joinRetryCount%3==0) // 每隔3次去请求
					KFAPIs.joinChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), KFChatActivity.this);
				joinHandler.postDelayed(joinChatRunnable, 1000);
				joinRetryCount--;
			}
			else{ 
				if(joinRetryCount == 0 && agentConnected == false){					
					joinHandler.post(timeOutRunnable); // 出错提示
				}
			}
		}
	};
	
	private Runnable timeOutRunnable  = new Runnable() {
		@Override
		public void run() {
			new KFTimeOutDialog(KFChatActivity.this).show();
		}
	};

    // Mark the message as failed if it is still unsent after the given delay.
    public void timerDelayUpdateMsgSendStatus(final long delay, final String packetid){		
		// Checks the stored status, not the entity. A stored 1 becomes 3, and then the list is
		// reloaded from the store with the same count and sorted, so the failed mark shows.
		// Entries that exist only in memory are dropped by this reload.
		new Handler().postDelayed(new Runnable() {  
		      
		    @Override
		    public void run() {    
		    	if(KFMessageHelper.getMessageSendstatusWith(packetid) == 1){
		    		KFMessageHelper.updateMessageSendstatus(packetid, 3);
		    		
		    		int originalSize = chatEntities.size();
		    		chatEntities.clear();
		    		ArrayList<KFChatEntity> moreChatEntities = KFMessageHelper.getMessages(workgroupName, 0, originalSize);
		    		for(int i=0; i<moreChatEntities.size(); i++){
		    			chatEntities.add(moreChatEntities.get(i));	
		    		}	
		    		
					Collections.sort(chatEntities);
		    		chatAdapter.notifyDataSetChanged();
		    	}
		    }    
		}, delay);    	
    }
    
    /**
     * Adds a stored incoming message from the robot name with the robot prefix, shown with status
     * settled.
     */
    private void showRobotNotice(String msgStr) {
		msgStr = "robot_message:"+msgStr;
		String packetId = KFUtils.getMessageId();
		KFMessageHelper.getMessageHelper(this).addMessage(sessionID(), packetId, workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, msgStr, 0, 1, 2, "0");
		KFChatEntity entity = new KFChatEntity();
		entity.setMsgid(packetId);
		entity.setTimestamp(KFUtils.getDate());
		entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
		entity.setIssend(0);
		entity.setContent(msgStr);
		entity.setVoicelength("0");
		
		chatEntities.add(entity);
		chatAdapter.notifyDataSetChanged();
		messageListView.scrollToBottom();
	}
		
	/**
	 * Stores and shows the text as an outgoing message under the robot name, already settled (2).
	 */
	public void appendMessage(String message,Boolean deleteold){
		String sid = sessionID();
		
		String packetId = KFUtils.getMessageId();
        
		KFMessageHelper.getMessageHelper(KFChatActivity.this).addMessage(sid, packetId, workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, message, 1, 1, 2, "0");
	    
	    
		KFChatEntity entity = new KFChatEntity();
		entity.setMsgid(packetId);
		entity.setTimestamp(KFUtils.getDate());
		entity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
		entity.setIssend(1);
		entity.setContent(message);
		entity.setVoicelength("0");	
		entity.setSessionid(sid);
		entity.setSendstatus(2);
		
		chatEntities.add(entity);
		chatAdapter.notifyDataSetChanged();
		messageListView.scrollToBottom();
    }
    
    // 取得sessionID，如果存在，则返回，否则生成一个新的消息ID
    public String sessionID(){
    	// Without a stored id, each call makes a new one. Callers therefore take the result once
    	// (sid) and reuse it for the row, the entity and any upload.
    	if(null != sessionId && sessionId.trim().length()>0){
    		return sessionId;
    	}
    	else{
    		return KFUtils.getMessageId();
    	}
    }
	
    // 消息接收
	public void messageReceived(String packetId, String sessionId, String createtime, String message, String from, String messagetype, String voicelength) {

			// Non-blank content adopts the sender as the agent and any session id, hides the
			// waiting view and appends the message. An empty system message only adopts the agent,
			// and anything else just vibrates.
			if(null != message && message.trim().length()>0){
				
				if(from != null && from.trim().length()>0 ){
					agentName = from;
					
					settingsManager.setAgentname(workgroupName, from);
					
					progressLayout.setVisibility(View.GONE);
					// Once a message comes from a named sender, text is sent to that agent instead
					// of the robot.
					noAgent = false;
				}
				
				if(sessionId !=null && sessionId.trim().length()>0) {
					this.sessionId = sessionId;
					settingsManager.setChatSessionId(workgroupName, sessionId);
				}
				
				if(agentConnected == false)
				{
					agentConnected = true;
					progressLayout.setVisibility(View.GONE);	
				}

				KFChatEntity entity = new KFChatEntity();
				entity.setMsgid(packetId);// 注意，这里存的是msgpacketid
				entity.setTimestamp(KFUtils.getDate());
				entity.setAgentname(from);
				entity.setIssend(0);
				entity.setContent(message);
				entity.setVoicelength(voicelength);
								
				chatEntities.add(entity);			
				chatAdapter.notifyDataSetChanged();
				messageListView.scrollToBottom();	
			
				// 振动提醒
				KFUtils.doVibrate(getApplicationContext());
			}
			else if(messagetype != null && messagetype.equals("system") && (message == null || message.trim().length() == 0)){
				if(from != null && from.trim().length()>0 ){
					agentName = from;
					
					settingsManager.setAgentname(workgroupName, from);
					
					progressLayout.setVisibility(View.GONE);	
	
				}
				
				if(agentConnected == false)
				{
					agentConnected = true;
					progressLayout.setVisibility(View.GONE);	
				}

			}
			else{
				KFUtils.doVibrate(getApplicationContext());
			}
	 }
	 
	/**
	 * Returns null before onCreate and after onDestroy, so callers must check it.
	 */
	public static KFChatActivity getInstance(){
		return instance;
	}
	
	
	/**
	 * Clears only the in-memory list; the store is untouched.
	 */
	public void refresh(){
		chatEntities.clear();
		chatAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Sends through KFTools and starts the same 30 s failure timer as the input bar.
	 */
	public void sendMessage(String message, String packetId, String sessionId, String messageType){
		KFTools.sendMessage(workgroupName, message, agentName, packetId, sessionId, messageType, this);
		timerDelayUpdateMsgSendStatus(30000L, packetId);
	}
    
	@Override
	public void startActivity(Intent intent) {
	    if (intent.toString().indexOf("mailto") != -1){
            PackageManager pm = getPackageManager();
            List<ResolveInfo> scannerActivities = pm.queryIntentActivities(intent, 0);
            if (scannerActivities == null || scannerActivities.size() == 0){
         	   KFUtils.showToast("zaltetro_no_email_client_found", this);
         	   return;
            }
	    }
	    
	    super.startActivity(intent);
	}
	
	/**
	 * Mirrors the recording service's broadcasts into the recorder: "is_recording" sets state 1 or
	 * 0, and "error_code" passes the error on.
	 */
	private class RecorderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent i) {
			if (i.hasExtra("is_recording")) {
				boolean isRecording = i.getBooleanExtra("is_recording", false);
				recorder.setState(isRecording ? 1 : 0);
			} else if(i.hasExtra("error_code")) {
				int errorCode = i.getIntExtra("error_code", 0);	
				recorder.setError(errorCode);
			}
		}
	}
}
