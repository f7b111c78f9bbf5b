/*
 * Binder that the app's service hands out to reach one XMPP account. The account name comes from
 * default shared preferences; when none is saved, it is built from FrequencyCounter's OpenUDID on
 * a fixed server and resource, and login also registers it. login checks the manifest app key over
 * HTTP, then builds a fresh connection, hooks FacadeChatListener onto its ChatManager, connects,
 * logs in, sets the nickname and saves the account once authenticated. createChatIntent reads the
 * current user, so it needs a logged-in connection.
 */
package com.zaltetro.lib.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltetro.lib.ChatViewActivity;
import com.zaltetro.lib.FrequencyCounter;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;

public class XmppFacade extends Binder{
	static final String TAG = XmppFacade.class.getSimpleName();
	public final static String ACCOUNT_USERNAME_KEY = "account_username";
	public final static String ACCOUNT_PASSWORD_KEY = "account_password";
	AppService service;
	private XMPPConnection connection; //代表XMPP的连接
	private ChatManager chatManager; //代表对话管理者
	
	//监听新建的聊天
	private ChatManagerListener chatListener = new FacadeChatListener(this);
	
	public XmppFacade(AppService service) {
		Log.d(TAG, "XmppFacade Constsruction");
		
		this.service = service;
	}
	
	public AppService getService(){
		return service;
	}
	
	public ChatManager getChatManager(){
		initConnection();
		return connection == null ? null : connection.getChatManager();
	}
	
	public XMPPConnection getXmppConnection(){
		initConnection();
		return connection;
	}
	
	/**
	 * Builds a connection only when none exists. That connection is neither connected nor given
	 * the chat listener, which only login attaches.
	 */
	private void initConnection(){
		if (connection != null){
			return;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.service);
		String account_name = sp.getString(ACCOUNT_USERNAME_KEY, "");
		if (account_name.length() == 0){
			//如果没有设置用户名，则使用OpenUDID作为用户名
			FrequencyCounter.init(this.service);
			if (!FrequencyCounter.isInitialized()) {
				Log.d(TAG, "OpenUDID is not initialized");
				
				return;
			}
			
			Log.d(TAG, FrequencyCounter.getOpenUdid());
			account_name = FrequencyCounter.getOpenUdid()+"@im.example/client_android";
		}

		// parseServer takes the host between '@' and '/', so "id@host/client_android" yields
		// "host"; 5222 is the standard XMPP client port.
		String server = StringUtils.parseServer(account_name);
		ConnectionConfiguration configuration = new ConnectionConfiguration (server, 5222);
		configuration.setDebuggerEnabled(true);
        // Presence and roster stay off at connect; login sends its own available presence
        // afterwards.
        configuration.setSendPresence(false);
        configuration.setRosterLoadedAtLogin(false);
		connection = new XMPPConnection(configuration);
	}
	//进行用户登陆
	public boolean login(String nickname){
		Log.d(TAG, "login");
		
		if (!validateAppkey()){
			return false;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.service);
		String account_name = sp.getString(ACCOUNT_USERNAME_KEY, "");
		
		// A saved name is taken to be registered already; only a generated name is created on the
		// server.
		boolean isRegistered = true;
		
		if (account_name.length() == 0){
			//如果没有设置用户名，则使用OpenUDID作为用户名
			FrequencyCounter.init(this.service);
			if (!FrequencyCounter.isInitialized()) {
				Log.d(TAG, "OpenUDID is not initialized");
				
				return false;
			}
			
			Log.d(TAG, FrequencyCounter.getOpenUdid());
			account_name = FrequencyCounter.getOpenUdid()+"@im.example/client_android";
			
			isRegistered = false;
		}
		

		// Splitting "id@host/client_android" gives name "id", server "host" and resource
		// "client_android". The fixed password below is used for account creation, login and
		// saving.
		String name = StringUtils.parseName(account_name);
		String password = "PASSWORD_PLACEHOLDER";
		String server = StringUtils.parseServer(account_name);
		String resource = StringUtils.parseResource(account_name);
		
		ConnectionConfiguration configuration = new ConnectionConfiguration (server, 5222);
		configuration.setCompressionEnabled(true);
		configuration.setDebuggerEnabled(true);
        configuration.setSendPresence(false);
        configuration.setRosterLoadedAtLogin(false);
		
		//创建connection
		connection = new XMPPConnection(configuration);
		
		
		//创建chatManager
		chatManager = connection.getChatManager();
		// Registered before connecting so that chats opened by the first incoming messages already
		// get the listener.
		chatManager.addChatListener(chatListener);
		
		try {
			//连接到XMPP服务器
			connection.connect();
			//如果帐号之前不存在，创建帐号
			if( ! isRegistered) {
				AccountManager accountManager = new AccountManager(connection);  
				accountManager.createAccount(name, password);
			}
		}
		catch ( XMPPException ex ) {
			ex.printStackTrace();
			// If connect failed, the session is down and login gives up; if only createAccount
			// failed, login still goes ahead.
			if (!connection.isConnected()) return false;
		}
		try {
			//登陆到XMPP服务器
			connection.login(name, password,resource);

		}catch(XMPPException ex) {
			// A failed login is only logged; the final isAuthenticated check decides both the
			// result and whether credentials are saved.
			ex.printStackTrace();
		}
		
		// An empty nickname leaves the VCard alone; loading it first keeps its other fields when
		// it is saved back.
		if ( nickname.length() > 0){
			//设置用户VCard
    		VCard card = new VCard();
    		
    		//在这里设置昵称
    		try {
    			card.load(connection);
    			
    			card.setNickName(nickname);

    			card.save(connection);
    		} catch (XMPPException e) {
    			e.printStackTrace();
    		}
		}
		
		//保存帐号信息
		if (connection.isAuthenticated()) this.saveCredentials(account_name, password);
		/*
		 * 创建Presence设置状态
		 */
		Presence presence = new Presence(Presence.Type.available);
		connection.sendPacket(presence);
		
		// Success means authenticated, so a connection that is up but not logged in returns false.
		if (connection != null && connection.isAuthenticated()) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 断开XMPP的连接
	 */
	public void logout() {
		// The disconnected object is kept, so initConnection will not rebuild it; the next login
		// replaces it.
		if ( connection != null)
			connection.disconnect();
	}
	
	/**
	 * Stores the full address with resource, so the next login reads it back and skips account
	 * creation.
	 */
	private void saveCredentials(String username, String password) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.service);
		SharedPreferences.Editor edt = sp.edit();
		edt.putString(ACCOUNT_USERNAME_KEY, username);
		edt.putString(ACCOUNT_PASSWORD_KEY, password);
		edt.commit();
	}
	
	final PendingIntent createChatIntent(String fromAddress) {
		Intent intent = new Intent(service,ChatViewActivity.class);
		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP and
		// REORDER_TO_FRONT reuse a chat screen already open instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// PendingIntents match on the data URI as well as request code 0, so FLAG_UPDATE_CURRENT
		// refreshes the extras of a matching earlier intent rather than adding one.
		intent.setData(new Contact(fromAddress).getUri());
		intent.putExtra("com.zaltetro.lib.username.serialize", new UsernameAndKefu(StringUtils.parseName(connection.getUser()), fromAddress));
		return PendingIntent.getActivity(service, 0 /*requestCode*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/*
	 * 通过服务器检查APP开发者的APPKEY是否正确
	 */
	public boolean validateAppkey(){
		String appkey = "";
		
		//读取manifest文件中的appkey
		try {
			// A missing package leaves the key empty, and the request is still sent.
			appkey = service.getPackageManager().getApplicationInfo(service.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appkey");
			
			System.out.println("appkey:" + appkey);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String uri = "http://im.example/admin/index.php/app/validate?appkey=" + appkey;	
		
		HttpGet httpGet = new HttpGet(uri);

		try {
			/* Execute the HttpGet request and save to "response"  */
			HttpResponse response = new DefaultHttpClient().execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				
				System.out.println("Error Response: "+response.getStatusLine().toString());
				return false;
			}
			String responseMsg = EntityUtils.toString(response.getEntity());
			System.out.println(responseMsg);
			JSONArray rows = null;
			try {
				rows = new JSONArray(responseMsg);
				// The key counts as valid only when the reply is a non-empty JSON array. "[]"
				// gives false, and a body that does not parse as an array falls through to false
				// below.
				if (rows.length() > 0){
					return true;
				}else{
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
