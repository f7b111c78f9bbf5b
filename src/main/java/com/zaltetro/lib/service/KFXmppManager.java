/*
 * A process-wide singleton that owns the XMPP connection and moves it through a small state
 * machine. xmppRequestStateChange tears the old connection down with cleanupConnection, then
 * either records a waiting state or runs initConnection. initConnection creates or reuses a
 * connection, and connectAndAuth connects and logs in. onConnectionEstablished then attaches
 * packet listeners and notifies change listeners. Failures go to maybeStartReconnect, which posts
 * a delayed connect service intent with a growing delay. Every status change is broadcast with its
 * old and new values, and the other public methods forward requests to the account, workgroup and
 * tag helpers.
 */
package com.zaltetro.lib.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.ChatPacketListener;
import com.zaltetro.lib.xmpp.MUCChatPacketListener;
import com.zaltetro.lib.xmpp.OfflinePacketListener;
import com.zaltetro.lib.xmpp.PresencePacketListener;
import com.zaltetro.lib.xmpp.WorkgroupStatusPacketListener;
import com.zaltetro.lib.xmpp.XmppAccountManager;
import com.zaltetro.lib.xmpp.XmppBlacklist;
import com.zaltetro.lib.xmpp.XmppBuddies;
import com.zaltetro.lib.xmpp.XmppConnectionChangeListener;
import com.zaltetro.lib.xmpp.XmppMsg;
import com.zaltetro.lib.xmpp.XmppMuc;
import com.zaltetro.lib.xmpp.XmppSocketFactory;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppVCard;
import com.zaltetro.lib.xmpp.XmppWorkgroup;
import com.zaltetro.lib.xmpp.iq.MsgId;
import com.zaltetro.lib.xmpp.iq.MsgPreKnowPacketFilter;
import com.zaltetro.lib.xmpp.iq.MsgPreKnowPacketListener;
import com.zaltetro.lib.xmpp.iq.Msgagent;
import com.zaltetro.lib.xmpp.iq.Msgtimestamp;
import com.zaltetro.lib.xmpp.iq.Msgtype;
import com.zaltetro.lib.xmpp.iq.Msgversion;
import com.zaltetro.lib.xmpp.iq.QueryUserTagPacketFilter;
import com.zaltetro.lib.xmpp.iq.QueryUserTagPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotJoinChatPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotJoinChatPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerPacketListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Xmpp manager, responsible for xmpp connection.
 *
 * Like connect, disconnect xmpp...
 */
public class KFXmppManager {
	
    /**
     * Context from the first getInstance call, used for broadcasts, service intents and packet
     * listeners.
     */
    private Context mContext;
    protected SmackAndroid mSmackAndroid;
    
    /**
     * Created lazily by getInstance; after that, the arguments of later calls are ignored.
     */
    private static KFXmppManager sXmppManager = null;
    
    /**
     * Starts at DISCONNECTED and changes only through updateStatus, which broadcasts every real
     * change.
     */
    private int mStatus = DISCONNECTED;
    private KFSettingsManager mSettings;
    /**
     * Notified in registration order with each newly established connection.
     */
    private List<XmppConnectionChangeListener> mConnectionChangeListeners;
    
    /**
     * Static and shared; null when no connection exists. It is set in onConnectionEstablished and
     * cleared by stop, by a failed connect and by an interrupted disconnect.
     */
    private static XMPPConnection mConnection = null;
    
    /**
     * These listeners are built once in the constructor and reused for every connection.
     * cleanupConnection removes them from the old connection and onConnectionEstablished adds them
     * to the new one.
     */
    private static PacketListener mPacketListener = null;
    /**
     * Attached to each fresh connection before login and removed once the connection is
     * established.
     */
    private static PacketListener mOfflinePacketListener = null;
    private static PacketListener mWorkgroupStatusPacketListener = null;
    private static RobotJoinChatPacketListener mRobotJoinChatPacketListener = null;
    private static RobotQueryAnswerPacketListener mRobotQueryAnswerPacketListener = null;
    private static RobotQueryAnswerBymsgPacketListener mRobotQueryAnswerBymsgPacketListener = null;
    private static MsgPreKnowPacketListener mMsgPreKnowPacketListener = null;
    private static QueryUserTagPacketListener mQueryUserTagPacketListener = null;
    
    /**
     * Ping manager of the current connection, obtained in connectAndAuth after login.
     */
    private static PingManager mPingManager = null;
    /**
     * Listener attached in onConnectionEstablished; cleanupConnection detaches it and resets it to
     * null.
     */
    private static ConnectionListener mConnectionListener = null;
    
    /**
     * Cached nickname, re-read from settings on every sendMessage.
     */
    private String mNickname;
    
    private static XmppAccountManager mXmppAccountManager;
    
    private static XmppWorkgroup mXmppWorkgroup;
    
    /**
     * Incremented by each maybeStartReconnect and reset to 0 after a full connect; it sets the
     * retry delay.
     */
    private int mCurrentRetryCount = 0;
    
    /**
     * Milliseconds cleanupConnection waits for the disconnect thread before continuing.
     */
    public static final int DISCON_TIMEOUT = 10000;
    public static final int DISCONNECTED = 1;             // initial state
    public static final int CONNECTING   = 2;             // trying to connect
    public static final int CONNECTED    = 3;             // successfully connected
    public static final int DISCONNECTING= 4;             // in the process of disconnecting
    
    public static final int WAITING_TO_CONNECT  = 5;      // signaled that it's a good time to try connecting
    public static final int WAITING_FOR_NETWORK = 6;      // waiting to connect because of lost network
    
    /**
     * Does not reconnect directly: it starts the service with the CONNECT action. It is removed in
     * cleanupConnection, so a teardown cancels any pending retry.
     */
    private Runnable mReconnectRunnable = new Runnable() {

		@Override
		public void run() {
	    	KFLog.d("mReconnectRunnable");
	    	KFTools.startSvcIntent(mContext, "com.zaltetro.lib.action.CONNECT");
		}        	
    };
    /**
     * Bound to the main service's looper, so delayed retries run on that service thread.
     */
    private Handler mReconnectHandler;
	
	private static XmppTag mXmppTag;
    
	/**
	 * Registers this manager with each helper singleton so they can reach it. It also builds every
	 * packet listener once. The connection argument is null when called from getInstance.
	 */
	private KFXmppManager(Context con_text, XMPPConnection connection, KFSettingsManager kefuSettings) {
        mSettings = kefuSettings;
        mNickname = mSettings.getNickname();
        // Turns on Smack's own packet debug output when the library is in debug mode.
        if (KFAPIs.DEBUG == true) {
        	Connection.DEBUG_ENABLED = true;
        }
        
        mSmackAndroid = SmackAndroid.init(con_text);
        
        mReconnectHandler = new Handler(KFMainService.getServiceLooper());
        mConnectionChangeListeners = new ArrayList<XmppConnectionChangeListener>();
		mContext = con_text;
		mXmppAccountManager = XmppAccountManager.getInstance(con_text);
		mXmppAccountManager.registerListener(this);
		
		mXmppWorkgroup = XmppWorkgroup.getInstance(con_text);
		mXmppWorkgroup.registerListener(this);
		
		mXmppTag = XmppTag.getInstance(con_text);
		mXmppTag.registerListener(this);

		// the IM and room classes of KFIMInterfaces / KFInterfaces (KFMainService hands their actions on)
		XmppBuddies.getInstance(con_text).registerListener(this);
		XmppBlacklist.getInstance(con_text).registerListener(this);
		XmppVCard.getInstance(con_text).registerListener(this);
		XmppMuc.getInstance(con_text).registerListener(this);
		
        // Building the listeners here lets the same objects be removed from one connection and
        // added to the next.
        mPacketListener = new ChatPacketListener(mContext);
        mOfflinePacketListener = new OfflinePacketListener(mContext);
        mWorkgroupStatusPacketListener = new WorkgroupStatusPacketListener(mContext);
        
        mRobotJoinChatPacketListener = new RobotJoinChatPacketListener(mContext);
        mRobotQueryAnswerPacketListener = new RobotQueryAnswerPacketListener(mContext);
        mRobotQueryAnswerBymsgPacketListener = new RobotQueryAnswerBymsgPacketListener(mContext);
        mMsgPreKnowPacketListener = new MsgPreKnowPacketListener(mContext);
        mQueryUserTagPacketListener = new QueryUserTagPacketListener(mContext);
		
		mConnection = connection;
	}

	/**
	 * Not synchronized; the context and settings matter only on the first call. For example, a
	 * later call with other settings still returns the manager built with the first settings.
	 */
	public static KFXmppManager getInstance(Context con_text, KFSettingsManager kefuSettings) {
		
		if (sXmppManager == null) {
			sXmppManager = new KFXmppManager(con_text, null, kefuSettings);
		}
		
		return sXmppManager; 
	}
	
	/**
	 * CONNECTED connects synchronously on the calling thread, while the two waiting states only
	 * record and broadcast the status. Any other value, for example DISCONNECTED, is logged and
	 * ignored.
	 */
	private void start(int initialState) {
		KFLog.d("start");
        switch (initialState) {
            case CONNECTED:
            	initConnection();
            	break;
            case WAITING_TO_CONNECT:
            case WAITING_FOR_NETWORK:
            	updateStatus(initialState);
            	break;
            default:
            	KFLog.d("xmppMgr start() Invalid State: " + initialState);
        }
		
	}
	
	/**
	 * Broadcasts DISCONNECTING, then DISCONNECTED; each broadcast is skipped if the status already
	 * has that value. The reference is cleared only after cleanup has closed the connection.
	 */
	private void stop() {    
		KFLog.d("stop");
		// We should only get here if we're currently in a client-initiated shutdown
	    // process.
		
		updateStatus(DISCONNECTING);
		cleanupConnection();
        updateStatus(DISCONNECTED);
        mConnection = null;
	}
	
	/**
	 * Closes the connection and remove the message listener
	 */
    private synchronized void cleanupConnection() {

        KFLog.d("cleanup");

        // Pending retries are cancelled first so that a scheduled reconnect cannot fire after this
        // teardown. The method is synchronized, so concurrent teardowns run one after another.
        mReconnectHandler.removeCallbacks(mReconnectRunnable);

    	// Without a connection, only the retry cancel and the listener reset below take effect.
    	if (mConnection != null) {
    		
            mConnection.removePacketListener(mPacketListener);
            
            // remove the workgroup status listener
            mConnection.removePacketListener(mWorkgroupStatusPacketListener);
            
            mConnection.removePacketListener(mRobotJoinChatPacketListener);
            mConnection.removePacketListener(mRobotQueryAnswerPacketListener);
            mConnection.removePacketListener(mRobotQueryAnswerBymsgPacketListener);
            mConnection.removePacketListener(mMsgPreKnowPacketListener);
            
            mConnection.removePacketListener(mQueryUserTagPacketListener);
            
            if (mConnectionListener != null) {
            	mConnection.removeConnectionListener(mConnectionListener);
            }
            
            // If the connection timed out during the login process, the disconnect
            // never completes. Executing in a separate thread for timeout support.
            if (mConnection.isConnected()) {
                // The disconnect runs on a daemon thread with its exceptions swallowed, so a hung
                // disconnect cannot keep the process alive.
                Thread t = new Thread(new Runnable() {public void run() {try {mConnection.disconnect();} catch (Exception e) {}}}, "xmpp-disconnector");
                t.setDaemon(true);
                t.start();
                try {
                    // Waits at most 10000 ms; if the disconnect is still running after that,
                    // teardown continues anyway.
                    t.join(DISCON_TIMEOUT);
                } catch (InterruptedException e) {
                    // The purpose of joining the disconnector thread is to avoid doing another
                    // login before the previous connection has been completely shut down. 
                    mConnection = null;
                    mPingManager = null;
                }
            }
    	}
    	
        // Cleared even when there was no connection, so the next onConnectionEstablished starts
        // with a fresh listener.
        mConnectionListener = null;
    }
    
    /**
     * State machine main advances xmpp from one state to the other
     *
     */
    protected void xmppRequestStateChange(int newState) {
        // The CONNECTED request does nothing while a live connection exists, so two requests in a
        // row connect once. CONNECTING, DISCONNECTING and unknown values match no case and have no
        // effect.
        KFLog.d("xmppRequestStateChange:" + newState);
        switch (newState) {
            case DISCONNECTED:
            	stop();
                break;
            case CONNECTED:
            	if (!this.isXmppConnected()) {
            		// The stale or half-open connection is closed before a new one is built.
            		cleanupConnection();
            		start(CONNECTED);
            	}
                break;
            case WAITING_TO_CONNECT:
            	cleanupConnection();
            	start(WAITING_TO_CONNECT);
                break;
            case WAITING_FOR_NETWORK:
            	cleanupConnection();
            	start(WAITING_FOR_NETWORK);         
                break;
        }
        
    }

	
	/**
	 * Static so it can be called without an instance. Receivers depend on the action string and on
	 * the old_state and new_state extras.
	 */
	public static void broadcastStatus(Context c, int old_state, int new_state) {
    	KFLog.d("broadcastStatus");
    	
        Intent intent = new Intent("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED");
        intent.putExtra("old_state", old_state);
        intent.putExtra("new_state", new_state);
        
        c.sendBroadcast(intent);
	}
	
    private void updateStatus(int status) {
    	KFLog.d("updatestatus");
        // A repeat of the current state is not broadcast. For example, back-to-back retries stay
        // in WAITING_TO_CONNECT and broadcast it once.
        if (status != mStatus) {
            int old = mStatus;
            mStatus = status;
            broadcastStatus(mContext, old, status);
        }
    }
    
    /**
     * Kick off a reconnect where we wait timeout milliseconds to start
     *
     */
    private void maybeStartReconnect() {
    	// The status changes and the old connection is torn down before the delay is chosen.
    	// Because cleanupConnection removes pending callbacks, this path leaves at most one retry
    	// queued.
    	KFLog.d("mayberestart");
    	
    	updateStatus(WAITING_TO_CONNECT);
    	cleanupConnection();
    	
        // Make sure that the connection is completely closed before
        // launching the reconnect! Otherwise there may be two
        // connections.
        int timeout = 0; // in milliseconds

        mCurrentRetryCount = mCurrentRetryCount + 1;
        
        // 不同的重连间隔, 根据RetryCount增加重连间隔
        if (mCurrentRetryCount < 10) {  // [3=15s, 5=25s, 9=45s]
            // Retry 1 waits 5000 ms and retry 9 waits 45000 ms. From retry 10 onward the delay is
            // fixed at 300000 ms.
            timeout = 5000 * mCurrentRetryCount; 
        } 
        else {
            timeout = 300000; // 5min for >= 10 retry
        }
        
        KFLog.d("maybeStartReconnect scheduling retry in " + timeout + "ms. Retry #" + mCurrentRetryCount);
        mReconnectHandler.postDelayed(mReconnectRunnable, timeout);        
    }
    
    /**
     * Initialize the connection to the server.  
     */
    @SuppressLint("Assert")
    private void initConnection() {
    	KFLog.d("initConnection");

        // States that connecting must not run on the thread named SERVICE_THREAD_NAME; the check
        // runs only when Java assertions are enabled.
        assert !Thread.currentThread().getName().equals(KFMainService.SERVICE_THREAD_NAME);
    	
        // CONNECTING is broadcast before any network work begins.
        updateStatus(CONNECTING);
        XMPPConnection connection;
        // A still-connected connection is reused, and connectAndAuth logs in only if it is not
        // already authenticated.
        if((mConnection != null) && mConnection.isConnected())
        {
        	connection = mConnection;
        	// On failure, connectAndAuth has already scheduled a retry or stopped, so this method
        	// just returns.
        	if (connectAndAuth(connection) == false)
        		return;
        }
        else {
        	try {
                connection = createNewConnection();
            } catch (Exception e) {
            	KFLog.d("Exception creating new XMPP Connection");
            	// A failure to build the configuration or connection goes into the same backoff as
            	// a failed connect.
            	maybeStartReconnect();
            	return;
            }
        	
            // Attempt to connect and login
            if (connectAndAuth(connection) == false)
            	return;
        }
        
        // connected!
        onConnectionEstablished(connection);
    }
    
    /**
     * Installs the connection before anything that uses it. If any listener setup throws, it
     * reconnects and skips the final steps. Only a complete setup resets the retry count,
     * broadcasts CONNECTED, sends presence and reports device info and login time.
     */
    private void onConnectionEstablished(XMPPConnection connection) {
        
    	KFLog.d("onConnectionEstablished");
    	
    	// re-register message listeners
        mConnection = connection;
        
        // Handles both kinds of close. A normal close re-requests the current status: while
        // CONNECTED, isXmppConnected is then false, so a new connection is built. An error close
        // uses the backoff. The three reconnection callbacks only log, because Smack's automatic
        // reconnection is turned off when the connection is created.
        mConnectionListener = new ConnectionListener()
        {
			@Override
			public void connectionClosed() {
				KFLog.d("ConnectionListener: connectionClosed() called - connection was shutdown by foreign host or by us");
				
				xmppRequestStateChange(getConnectionStatus());
			}
			
			@Override
			public void connectionClosedOnError(Exception e) {
				KFLog.d("xmpp disconnected due to error: " + e);
				maybeStartReconnect();
			}

			@Override
			public void reconnectingIn(int seconds) {
				KFLog.d("Reconnection Manager is running");
			}

			@Override
			public void reconnectionFailed(Exception e) {
				KFLog.d("Reconnection Manager is running");
			}

			@Override
			public void reconnectionSuccessful() {
				KFLog.d("Reconnection Manager is running");
			}
        };
        mConnection.addConnectionListener(mConnectionListener);
        
        try {

            // remove the offline listener, which is temporary
            mConnection.removePacketListener(mOfflinePacketListener);

            // Messages are routed by type: chat messages go to the chat listener, normal messages
            // to the workgroup status listener and groupchat messages to the room listener below.
            // IQ-specific filters pick out the robot, pre-know and user-tag packets.
            PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
            mConnection.addPacketListener(mPacketListener, filter);
                                    
            // listen for all the workgroup status
            PacketFilter workgroup_filter = new MessageTypeFilter(Message.Type.normal);
            mConnection.addPacketListener(mWorkgroupStatusPacketListener, workgroup_filter);
            
            // listen for robot join chat session
            PacketFilter robotJoinChatFilter = new RobotJoinChatPacketFilter();
            mConnection.addPacketListener(mRobotJoinChatPacketListener, robotJoinChatFilter);
            
            // listen for robot answer the question
            PacketFilter robotQueryAnswerFilter = new RobotQueryAnswerPacketFilter();
            mConnection.addPacketListener(mRobotQueryAnswerPacketListener, robotQueryAnswerFilter);

            // listen for robot answer the msg
            PacketFilter robotQueryAnswerBymsgFilter = new RobotQueryAnswerBymsgPacketFilter();
            mConnection.addPacketListener(mRobotQueryAnswerBymsgPacketListener, robotQueryAnswerBymsgFilter);
            
            // listen for customer service preknow the message
            PacketFilter msgpreknowFilter = new MsgPreKnowPacketFilter();
            mConnection.addPacketListener(mMsgPreKnowPacketListener, msgpreknowFilter);
            
            PacketFilter queryusertagFilter = new QueryUserTagPacketFilter();
            mConnection.addPacketListener(mQueryUserTagPacketListener, queryusertagFilter);

            // presences (friend requests, rooms) and room messages of the IM and room classes
            mConnection.addPacketListener(new PresencePacketListener(mConnection, mContext, mSettings), new PacketTypeFilter(Presence.class));
            // Unlike the field listeners, the presence and room listeners are new objects for each
            // connection.
            mConnection.addPacketListener(new MUCChatPacketListener(mContext), new MessageTypeFilter(Message.Type.groupchat));

            // SMACK: Package the connection with the packet listeners (once the listeners above
            // are in place, so that the answers to their first queries are heard)
            informListeners(mConnection);
        	        
        }
        catch(Exception e) {
        	// Any exception while attaching listeners or informing change listeners ends up here.
        	KFLog.d("xmppMgr exception caught " + e);

            maybeStartReconnect();
            return;
        }

        
        // Set the connection successful
        mCurrentRetryCount = 0;
        // Reached only after every listener is attached; with the retry count reset just before,
        // the next failure starts again at the 5000 ms delay.
        updateStatus(CONNECTED);
        
        // Presence must be sent explicitly because automatic presence is disabled when the
        // connection is created.
        mXmppWorkgroup.presenceAvailable(); // set presence
        
        KFAPIs.updateDeviceInfo(mContext);
        
        KFAPIs.updateUserLoginTime(mContext);
    }

    
    /**
     * Runs on the calling thread in registration order. An exception from one listener skips the
     * rest and sends onConnectionEstablished into its reconnect path.
     */
    private void informListeners(XMPPConnection connection) {
    	for (XmppConnectionChangeListener listener : mConnectionChangeListeners)
    	{
    		listener.newConnection(connection);
    	}
    }
    
    /**
     * Returns true once the connection is open, logged in and pinged. It returns false after
     * scheduling a retry or, on a rejected login, after stopping.
     */
    private boolean connectAndAuth(XMPPConnection connection) {
    	KFLog.d("connectAndAuth");

    	// Connecting to server
    	try {
    		connection.connect();
        } catch (Exception e) {
        	KFLog.d("XMPP connection failed" + e);
            
            // A stream error only adds detail to the log; every connect failure is retried the
            // same way.
            if (e instanceof XMPPException) {
                XMPPException xmppEx = (XMPPException) e;
                StreamError error = xmppEx.getStreamError();
                
                // if it's not null, than this is an error coming from the server
                // instead of from the client.
                if (error != null) {
                	KFLog.d("XMPP connection failed because of stream error: " + error.toString());
                } 
            }                                

            maybeStartReconnect();
            // maybeStartReconnect has already torn down the stored connection, so clearing the
            // reference afterwards makes the next attempt build a new one.
            mConnection = null;
            return false;
        }

    	// Already authenticated, nothing more to do
    	if (connection.isAuthenticated()) {
    		// A reused connection that is already logged in skips login.
    		return true;
    	}
    
    	// Authenticating, login to Xmpp
    	try {
    		// Credentials come from settings, and the resource is the fixed KFConstants.RESOURCE.
    		connection.login(mSettings.getUsername(), mSettings.getPassword(), KFConstants.RESOURCE);
        }	
        catch (Exception e) {
            // The connection is torn down before the error is classified.
            cleanupConnection();
            
            KFLog.d("xmpp login failed: " + e.getMessage());

            // SMACK only gives us the message from the exception,
            // so we need to check the message to see if it's an auth error
            if (e.getMessage().indexOf("SASL authentication") == -1) {
	            // Errors whose message lacks "SASL authentication" count as transient and use the
	            // backoff. A SASL failure marks the visitor logged out and stops with no retry.
	            maybeStartReconnect();
            } 
            else {
            	// it is an authentication error - the username/password is not accepted by the server
            	KFAPIs.IS_LOGOUT = true;
            	// Since cleanupConnection already removed pending retries, nothing reconnects
            	// after this stop.
            	stop();
            }                    
            return false;
        }
    
    	// Starting the ping manager
        mPingManager = PingManager.getInstanceFor(connection);
        mPingManager.registerPingFailedListener(new PingFailedListener() {
			@Override
			public void pingFailed() {
				KFLog.d("PingManager reported failed ping, calling maybeStartReconnect()");
				maybeStartReconnect();
			}
        });
        // Sends one ping right after login.
        mPingManager.pingMyServer();
        
        return true;
    }

    /**
     * Creates a new connection to the xmpp server
     * @return a new XMPPConnection
     * @throws XMPPException on error with the connection
     */
    private XMPPConnection createNewConnection() throws XMPPException {
   	
    	KFLog.d("createNewConnection");
    
    	// The server domain comes from settings; the port is the fixed KFConstants.APP_PORT.
    	ConnectionConfiguration conf = new ConnectionConfiguration(mSettings.getAppDomain(), KFConstants.APP_PORT);
    	conf.setSocketFactory(new XmppSocketFactory());
        
        // KeFu: disable Smack reconnection AUTOMATICALLY
        conf.setReconnectionAllowed(false);

        // Presence and roster loading are off, so the session becomes visible only when
        // onConnectionEstablished sends presence.
        conf.setSendPresence(false); // don't send presence
        conf.setRosterLoadedAtLogin(false); // disable roster
        conf.setCompressionEnabled(true);  // yes we'd like the connection to be compressed
        conf.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        
        // Create the connection
        XMPPConnection connection = new XMPPConnection(conf);
      
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);                                            
        // Chat messages that arrive between connecting and the end of setup go to the offline
        // listener. onConnectionEstablished then swaps it for the main chat listener.
        connection.addPacketListener(mOfflinePacketListener, filter);        
        
        return connection;
    }
   
    /**
     * Return the current state of the xmpp connection
     * 
     * @return 1 for disconnected, 2 for connecting, 3 for connected
     */
    public int getConnectionStatus() {
        // Returns the raw status, which can be any of the six state constants.
        return mStatus;
    }
    
    /**
     * The packet id carries the session id and the subject carries the nickname. The thread and
     * the Msgagent extension both carry the agent JID. A null connection or a send failure is
     * caught and only logged, so the caller gets no error.
     */
    public void sendMessage(String workgroupname, String content, String agentJid, String id, String sessionId, String msgType) 
    {
   	
    	Message message = new Message();
    	message.setPacketID(sessionId);							// set session id
    	message.setTo(workgroupname + mSettings.getAppAtWorkgroupDomain());		// set workgroup id
    	message.setBody(content);								// set chat content
		
		mNickname = mSettings.getNickname();
		
		// A blank nickname falls back to the tag nickname, which is saved to settings so later
		// sends reuse it.
		if (mNickname==null || mNickname.trim().length()==0) {
			mNickname = XmppTag.getInstance(mContext).getNickname();	// fall back to the tag nickname
			mSettings.setNickname(mNickname);
		}
		
    	message.setSubject(mNickname);							// set nickname
    	message.setThread(agentJid);							// set agent
    	
    	// KeFu: Add MsgId packet extension
    	MsgId msgid = new MsgId(id);
    	message.addExtension(msgid);
    	
    	// KeFu: Add Msgtype packet extension
    	Msgtype msgtype = new Msgtype(msgType);
    	message.addExtension(msgtype);
    	
    	// KeFu: Add Msgagent packet extension
    	Msgagent msgagent = new Msgagent(agentJid);
    	message.addExtension(msgagent);
    	
    	// KeFu: Add Msgversion packet extension
    	Msgversion msgversion = new Msgversion("3");
    	// The protocol version sent with every message is fixed at "3".
    	message.addExtension(msgversion);
    	
    	// KeFu: 上传发送时间到服务器
    	Msgtimestamp msgtimestamp = new Msgtimestamp(KFUtils.getDate());
    	message.addExtension(msgtimestamp);
	
    	try {
    		mConnection.sendPacket(message);
    	}
    	catch (Exception e) {
    		KFLog.d(e.toString());
    	}

    }

    /**
     * The SEND action of KFIMInterfaces / KFTools.send: a chat message to a user, or groupchat
     * to a room.
     */
    public void send(XmppMsg xmppMsg, String to, String type) {
        // Requires an authenticated connection; otherwise the message is logged and dropped.
        if (mConnection == null || !mConnection.isAuthenticated()) {
            KFLog.d("send: not connected");
            return;
        }
        // Only the exact type "groupchat" makes a groupchat message; any other value, including
        // null, sends a chat message.
        Message message = new Message(to, "groupchat".equals(type) ? Message.Type.groupchat : Message.Type.chat);
        message.setBody(xmppMsg.toString());
        mConnection.sendPacket(message);
    }

    public boolean isXmppConnected() {
        return (mConnection != null) && (mConnection.isConnected());
    }
      
    public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
    	// Duplicates are not filtered. A listener added after a connection is established only
    	// hears later connections.
    	mConnectionChangeListeners.add(listener);
    }
    
    /**
     * This and the following request methods delegate to the account, workgroup or tag singletons
     * captured in the constructor; none of them checks the connection state here.
     */
    public void LoginWithOpenUDID() {
    	mXmppAccountManager.loginWithOpenUDID();
    }
    
    public void LoginWithUsername(String username) {
    	mXmppAccountManager.loginWithUsername(username);
    }
    
    public void registerWithUsernameAndPassword(String username, String password) {
    	mXmppAccountManager.registerWithUsernameAndPassword(username, password);
    }
    
    public void loginWithUsernameAndPassword(String username, String password) {
    	mXmppAccountManager.loginWithUsernameAndPassword(username, password);
    }
    
    public void checkKeFuIsOnline(String workgroupname) {
    	mXmppAccountManager.requestWorkgroupOnlineStatus(workgroupname);
    }
    
    public void validateAppKey() {
    	mXmppAccountManager.validateAppkey();
    }
    
    public void queryFAQ(String workgroupname) {
    	mXmppAccountManager.requestFAQ(workgroupname);
    }
    
    public void queryFAQItems(String faqcatalog) {
    	mXmppAccountManager.requestFAQItems(faqcatalog);
    }
    
    public void joinChatSession(String workgroupname, String menu) {
    	mXmppAccountManager.joinChatSession(workgroupname, menu);
    }
    
    public void robotJoinChat(String workgroupname) {
    	mXmppWorkgroup.robotJoinChat(workgroupname);
    }
    
    public void robotQueryAnswer(String workgroupname, String questionid) {
    	mXmppWorkgroup.robotQueryAnswer(workgroupname, questionid);
    }
    
    public void robotQueryAnswerBymsg(String workgroupname, String msg) {
    	mXmppWorkgroup.robotQueryAnswerByMsg(workgroupname, msg);
    }

    public void robotRateAnswer(String workgroupname, String questionid, String rate) {
    	mXmppWorkgroup.robotRateAnswer(workgroupname, questionid, rate);
    }
    
    public void ackMessageReceived(String workgroupname, String nickname, String msgpacketid) {
    	mXmppAccountManager.ackMessageReceived(workgroupname, nickname, msgpacketid);
    }
    
    public void leaveChatSession(String workgroupname, String nickname, String thread) {
    	mXmppAccountManager.leaveChatSession(workgroupname, nickname, thread);
    }
    
    public void closeChatSession(String workgroupname, String nickname, String thread) {
    	mXmppAccountManager.closeChatSession(workgroupname, nickname, thread);
    }
    
    public void requestMenu(String workgroupname) {
    	mXmppAccountManager.requestMenu(workgroupname);
    }
    
    public void rateAgent(String workgroupname, String agentName, String rate, String comment) {
    	mXmppWorkgroup.rateAgent(workgroupname, agentName, rate, comment);
    }
    
    public void rateAgent5(String workgroupname, String sessionid, String nickname, String agent, String value, String comment) {
    	mXmppWorkgroup.rateAgent5(workgroupname, sessionid, nickname, agent, value, comment);
    }
    
    public void msgPreKnowBack(String workgroupname, String agentjid, String msgbody) {
    	mXmppWorkgroup.msgPreKnowBack(workgroupname, agentjid, msgbody);
    }
    
    public void updateTagNickname(String nickname) {
    	mXmppTag.updateTagNickname(nickname);
    }
    
    public void updateTagSex(String sex) {
    	mXmppTag.updateTagSex(sex);
    }
    
    public void updateTagLanguage(String language) {
    	mXmppTag.updateTagLanguage(language);
    }
    
    public void updateTagCity(String city) {
    	mXmppTag.updateTagCity(city);
    }
    
    public void updateTagProvince(String province) {
    	mXmppTag.updateTagProvince(province);
    }
    
    public void updateTagCountry(String country) {
    	mXmppTag.updateTagCountry(country);
    }

    public void updateTagOther(String tag) {
    	mXmppTag.updateTagOther(tag);
    }

    public void updateTagMobile(String tag) {
    	mXmppTag.updateTagMobile(tag);
    }
    
    public void updateTagQQ(String tag) {
    	mXmppTag.updateTagQQ(tag);
    }
    
    public void updateTagEmail(String tag) {
    	mXmppTag.updateTagEmail(tag);
    }
    
    public void updateDeviceInfo() {
    	mXmppTag.updateDeviceInfo();
    }
    
    public void updateUserLoginTime() {
    	mXmppTag.httpUpdateUserLoginTime();
    }
    
    /**
     * 留言
     * @param workgroupname
     * @param mobile
     * @param content
     * @param replyType
     */
	void leaveMessage(String workgroupname, String mobile, String content, String replyType)
	{
    	// Package-private, unlike the other request methods, so only classes in this package can
    	// leave a message.
    	mXmppWorkgroup.leaveMessage(workgroupname, mobile, content, replyType);
	}
}
