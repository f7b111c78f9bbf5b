/*
 * Account operations against an XMPP server. A lazily created singleton keeps the context and
 * settings, and registerListener captures each authenticated connection from KFXmppManager into a
 * shared static field. changePassword acts on that field, so registerListener must run and a login
 * must complete first. register opens its own short-lived connection on port 5222 only to create
 * an account. registerThread runs it on a background thread and reports the outcome as a toast
 * through a Handler. makeConnectionAndSavePreferences logs in and writes the settings only after
 * the login succeeds.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSLog;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

public class XmppAccountManager
{	
	/**
	 * Statics shared by every caller; the context and settings come from the first getInstance
	 * call, and later context arguments are ignored.
	 */
	private static XmppAccountManager instance = null;
	private static Context context = null;
	private static KFSettingsManager settingsManager = null;
	
	static XMPPConnection connection = null;
	
	private XmppAccountManager(final Context context)
	{
		XmppAccountManager.context = context;
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}
	
	public static XmppAccountManager getInstance(final Context context)
	{
		if (null == instance)
		{
			instance = new XmppAccountManager(context);
		}
		
		return instance;
	}
	
	public void registerListener(final KFXmppManager xmppManager)
	{
		xmppManager.registerConnectionChangeListener(new XmppConnectionListener()
		{
			@Override
			protected void XmppAfterConnectionAuthenticated(final XMPPConnection connection) 
			{
				// Writes the static field, so the latest authenticated connection is visible to
				// all callers.
				XmppAccountManager.this.connection = connection;
			}
		});
	}
    
    public boolean changePassword(String newpassword)
    {
        boolean ret = false;
        
        // Acts on the connection captured by registerListener.
        AccountManager accountManager = new AccountManager(this.connection);
        try 
        {
            accountManager.changePassword(newpassword); 
            // The stored password changes only after the server accepted the change; on failure
            // the saved value is left as it was.
            settingsManager.setPassword(newpassword);
            ret = true;
            KFMainService.displayToast(KFResUtil.getResofR(context).getString("zaltetro_change_password_successed"), null); //"修改密码成功！"
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        	KFMainService.displayToast(e.toString(), null, false);
        }
        
        return ret;
    }
    
    public static void registerThread(final String username, final String password)
    {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called from a thread that has one, such as the main thread.
        Handler mHandlerg = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Matches the what value RegisterThread sets.
                if (msg.what == 1)
                {
                    boolean result = (Boolean) msg.obj;
                    
                    if (result)
                    {
                    	KFMainService.displayToast("注册成功", null, false);
                    }
                    else
                    {
                    	KFMainService.displayToast("注册失败", null, false);
                    }
                }
            }
        };
        
        RegisterThread thread = new RegisterThread(username, password, mHandlerg);
        thread.start();
    }

	//----------------------------------------------------------------------------------
    /*
     * Register to Server.
     */
    
    public static boolean register(String username, String password)
    {
    	// Length checks run before any network work, e.g. a 5-character name is rejected with a
    	// toast.
    	if (username.length() < 6)
    	{
    		KFMainService.displayToast("用户名长度最少为6", null, false);
			return false;
    	}
    	if (password.length() < 6)
    	{
    		KFMainService.displayToast("密码长度最少为6", null, false);
			return false;
    	}
    	
		ConnectionConfiguration connConfig = new ConnectionConfiguration
				("chat-service.example", 5222);

		connConfig.setDebuggerEnabled(true);
		// Presence and roster loading are off because this connection exists only to create the
		// account.
		connConfig.setSendPresence(false);
		connConfig.setRosterLoadedAtLogin(false);	
		
		XMPPConnection connection = new XMPPConnection(connConfig);
		
		try 
		{
			connection.connect();
			AccountManager accountManager = new AccountManager(connection);
			accountManager.createAccount(username, password); 
		} 
		catch (Exception e) 
		{
			connection.disconnect();
			KFSLog.e("Unable to create account");
			e.printStackTrace();
			
			// Exact comparison with the exception text, e.g. a "conflict(409)" error shows the
			// name-taken toast; any other wording falls through to the raw message.
			if (e.toString().equals("conflict(409)"))
			{
				KFMainService.displayToast("此用户名已经被注册", null, false); //"此用户名已经被注册"
			}
			else if (e.toString().equals("bad-request(400)"))
			{
				KFMainService.displayToast("用户名含有非法字符", null, false);
			}
			else
			{
				KFMainService.displayToast(e.toString(), null, false);
			}
			
			return false;
		}
		
		// The connection is closed on success too, so the caller must still log in separately.
		connection.disconnect();
		return true;
    }	
    
    /**
     * Save the loginJID and Password in the settings manager
     * 
     * @param loginJID loginJID
     * @param password password
     */
    public static void savePreferences(final String loginJID, final String password,final String notifiedAddress,final KFSettingsManager settingsManager)
    {
		final Editor edit = settingsManager.getEditor();
		edit.putString("notifiedAddress", notifiedAddress);
		edit.putString("xmppSecurityMode", "opt");
		edit.putBoolean("useCompression", false);
		edit.putBoolean("manuallySpecifyServerSettings", false);
		edit.putString("login", loginJID);
		edit.putString("password", password);
		// True only when the login JID and notified address differ, e.g. equal strings store
		// false.
		edit.putBoolean("useDifferentAccount", !loginJID.equals(notifiedAddress));
		// commit writes synchronously on the calling thread.
		edit.commit();
    }
    
    /**
     * Based on the information choosen by the user, make a connection
     * 
     * @param loginJID final String
     * @param password password
     * @return Connection
     * @throws XMPPException xmmpexception
     */
    public static XMPPConnection makeConnectionAndSavePreferences(final String loginJID, final String password, final String notifiedAddress,final KFSettingsManager settingManager) throws XMPPException
    {
    	// Server part of the JID, e.g. "user@host/res" gives "host".
    	String serverAddress = StringUtils.parseServer(loginJID);
    
    	AndroidConnectionConfiguration config;
    	config = new AndroidConnectionConfiguration(serverAddress);
    	
    	XMPPConnection connection = new XMPPConnection(config);
    	
    	try
    	{
    		connection.connect();
    		connection.login(loginJID, password);
    	}
    	catch (XMPPException e)
    	{
    		// Closed before rethrowing so a failed login leaves no open socket, and the
    		// preferences stay untouched.
    		connection.disconnect();
    		throw e;
    	}
        
        // Reached only after connect and login both succeed; the returned connection stays open
        // and authenticated for the caller to use and close.
        savePreferences(loginJID, password,notifiedAddress, settingManager);
        return connection;
        
    }    
}
