/*
 * Handles the client's XMPP account on one fixed server. It can register accounts over a
 * short-lived connection, check the configured app key over HTTP, read a server status page to see
 * if a given support resource is online, change the password, and save login data. The statics
 * appContext and settingsManager are set by the first getInstance call. connection is set by the
 * listener that registerListener installs, and appKey is set by loginWithOpenUDID or
 * checkAppKeyValid. So getInstance must run before the static methods that read these, and
 * changePassword also needs registerListener plus a completed connection. loginWithOpenUDID ties
 * the parts together: it registers and then starts the service's CONNECT action.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFSettingsManager;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmppAccountManager {
	/**
	 * Set only by the first getInstance call; later calls with a different context do not replace
	 * it. Static methods use it for resources and broadcasts.
	 */
	static Context appContext;
	/**
	 * The latest connection reported by the KFXmppManager listener; it stays null until
	 * registerListener has run and a connection has been made. Only changePassword reads it.
	 */
	static XMPPConnection connection;
	/**
	 * Read from the manifest meta-data entry; written by checkAppKeyValid, and by
	 * loginWithOpenUDID only when OpenUDID is initialized. The validateAppKeyThread handler reads
	 * it.
	 */
	static String appKey;
	private static XmppAccountManager instance;
	private static KFSettingsManager settingsManager;

	private  XmppAccountManager(Context context) {
		XmppAccountManager.appContext = context;
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}

	/**
	 * Lazy singleton without synchronization; the context from the first call is the one kept.
	 */
	public static XmppAccountManager getInstance(Context context) {
		if (null == instance)
			instance = new XmppAccountManager(context);
		return instance;
	}

	public void registerListener(KFXmppManager xmppManager) {
		xmppManager
				.registerConnectionChangeListener(new ConnectionChangeListener() {
					public void handleConnected(XMPPConnection connection) {
						XmppAccountManager.connection = connection;
					}
				});
	}

	/**
	 * With no stored username, the name becomes appKey + "_" + OpenUDID, e.g. "abc" and "xyz" give
	 * "abc_xyz". If OpenUDID is not initialized, the name stays empty, register rejects it for
	 * being under 6 characters and returns 0, so nothing is saved.
	 */
	public void loginWithOpenUDID() {
		
		String username = settingsManager.getUsername();
		String password = "PASSWORD_PLACEHOLDER";
		if (username.length() < 1) {
			// use openudid
			OpenUDID_manager.sync(appContext);
			if (OpenUDID_manager.isInitialized()){
				appKey = KFUtils.getMetaValue(appContext, "com.zaltetro.lib.appkey");
				username = appKey + "_" + OpenUDID_manager.getOpenUDID();
			}

			// Runs the network registration on the calling thread and blocks until the server
			// answers.
			int result = register(username, password);
			if (result == 1) { // 注册成功
				KFSLog.d("注册成功");
				settingsManager.setUsername(username);
				settingsManager.setPassword(password);
				KFTools.startSvcIntent(appContext, "com.zaltetro.lib.action.CONNECT");
			} else if (result == 409){ // 已经存在
				KFSLog.d("已经注册过了");
				settingsManager.setUsername(username);
				settingsManager.setPassword(password);
				KFTools.startSvcIntent(appContext, "com.zaltetro.lib.action.CONNECT");
			} else { // 注册失败
				KFSLog.d("注册失败");
			}
		} else { // 用户已经注册过了
			// 直接主动连接
			KFTools.startSvcIntent(appContext, "com.zaltetro.lib.action.CONNECT");
		}

	}

	public void validateAppKeyThread() {
		// The no-argument Handler binds to the calling thread's Looper, so handleMessage runs on
		// that thread while the HTTP check runs on the worker below.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj holds the autoboxed result of checkAppKeyValid, so the cast and unboxing
				// always see a Boolean.
				boolean is_valid = (Boolean) msg.obj;
				if (is_valid) {
					KFSLog.d("appkey is valid");
					
					KFInterfaces.setVCardField("APPKEY", appKey, appContext);
				} else {
					KFMainService.displayToast("appkey 无效, 正在退出登录", null, false);
					KFInterfaces.Logout(appContext); // logout
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = checkAppKeyValid();
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Valid only when the status is 200 and the body is a JSON array with at least one element;
	 * the first element's "id" is stored as the app id. For example, [{"id":7}] gives true and app
	 * id 7, while [] gives false and stores the key as invalid. A non-200 status or an IO error
	 * returns false and writes no setting.
	 */
	final boolean checkAppKeyValid() {
		appKey = KFUtils.getMetaValue(appContext, "com.zaltetro.lib.appkey");
		String requestUrl = "http://support.example/Support/admin/index.php/app/validate?appkey="
				+ appKey;
		HttpGet httpGet = new HttpGet(requestUrl);
		boolean isvalid = false;
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				try {
					JSONArray jsonarray = new JSONArray(strResult);
					int len = jsonarray.length();
					if (len > 0) {
						isvalid = true;

						JSONObject jsonobj = jsonarray.getJSONObject(0);
						int id = jsonobj.getInt("id");

						// save whether appkey is valid
						settingsManager.setAppkeyIsValid(true);
						// save appid
						settingsManager.setAppId(id);
					} else {
						isvalid = false;

						// save whether appkey is valid
						settingsManager.setAppkeyIsValid(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Server Error
				System.out.println("Error Response: "
						+ httpResponse.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isvalid;
	}

	/**
	 * Blocking call that fetches the status XML for serverAddress. It is online if any resource
	 * element has show="available".
	 */
	public boolean checkKeFuOnline(String serverAddress) {
		boolean isonline = false;
		HttpURLConnection urlConnection = null;
		BufferedReader inStream = null;
		try {
			String requestUrl = "http://support.example:5280/status/" + serverAddress
					+ "/support.example/xml";
			URL url = new URL(requestUrl);
			// 初始化连接
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.connect();
			// 将返回的输入流转换成字符串
			inStream = new BufferedReader(
					new InputStreamReader(urlConnection.getInputStream()));
			String inputLine = "";
			String resultString = "";
			while ((inputLine = inStream.readLine()) != null) {
				// Lines are joined with no separators, so the XML becomes one line.
				resultString += inputLine;
			}
			System.out.println(resultString);
			// Drops the first 38 characters before parsing. A shorter response throws
			// StringIndexOutOfBoundsException, which the catch below turns into false.
			String showString = resultString.substring(38);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(showString));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("resource")) {
						if (xpp.getAttributeValue("", "show").equals(
								"available")) {
							isonline = true;
						}
					}
				}
				eventType = xpp.next();
			}
			inStream.close();
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// The broadcast is sent on every path, including failures, which report isonline=false.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.ONLINE_CHECK_RESULT");
		intent.putExtra("isonline", isonline);
		appContext.sendBroadcast(intent);
		return isonline;
	}

	/**
	 * Uses the connection captured by the listener. On any exception the stored password is left
	 * unchanged, the exception text is shown as a toast, and false is returned.
	 */
	public static boolean changePassword(String newPassword) {
		boolean isChangeSuccesed = false;

		AccountManager accountManager = new AccountManager(connection);
		try {
			accountManager.changePassword(newPassword);
			settingsManager.setPassword(newPassword);
			isChangeSuccesed = true;
			KFMainService.displayToast(
					KFResUtil.getResofR(appContext).getString(
							"zaltetro_change_password_successed"), null, false);

		} catch (Exception e) {
			e.printStackTrace();
			KFMainService.displayToast(e.toString(), null, false);
		}
		return isChangeSuccesed;
	}

	// register
	public static int register(String username, String password)
	{
		// Return codes: 1 created, 409 name taken, 400 illegal characters, and 0 for short input
		// or any other error. Both username and password need at least 6 characters.
		if (username.length() < 6) {
			KFMainService.displayToast("用户名长度最少为6", null, false);
			return 0;
		} else if (password.length() < 6) {
			KFMainService.displayToast("密码长度最少为6", null, false);
			return 0;
		}

		ConnectionConfiguration connectionConfig = new ConnectionConfiguration(
				"support.example", 5222);
		// This connection only creates an account and never logs in, so presence and roster
		// loading are turned off.
		connectionConfig.setDebuggerEnabled(true);
		connectionConfig.setSendPresence(false);
		connectionConfig.setRosterLoadedAtLogin(false);

		XMPPConnection connection = new XMPPConnection(connectionConfig);
		try {
			connection.connect();
			AccountManager accountManager = new AccountManager(connection);
			accountManager.createAccount(username, password);
		} catch (Exception e) {
			KFSLog.e("Unable to create account");
			e.printStackTrace();
			connection.disconnect();

			// Matches on the exception's exact toString text; any other wording falls through to
			// code 0.
			if (e.toString().equals("conflict(409)")) {
				KFMainService.displayToast("此用户名已经被注册", null, false);
				return 409;

			} else if (e.toString().equals("bad-request(400)")) {
				KFMainService.displayToast("用户名含有非法字符", null, false);
				return 400;
			} else {
				KFMainService.displayToast(e.toString(), null, false);
				return 0;
			}
		}

		// On the success path the connection is closed here; the failure paths already closed it
		// in the catch.
		connection.disconnect();
		return 1;
	}

	/**
	 * Saves the XMPP login information through the editor of the given
	 * settings manager.
	 * 
	 * @param login
	 *            The user's login
	 * @param password
	 *            The user's password
	 * @param notifiedAddress
	 *            The address to show notifications from. Is usually the same as
	 *            login
	 * @param sm
	 *            The settings manager whose editor is written and committed
	 */
	public static void savePreferences(String login, String password,
			String notifiedAddress, KFSettingsManager sm) {
		// Fixed security and compression values are written together with the credentials.
		// useDifferentAccount is true only when login differs from notifiedAddress ("a@x" and
		// "a@x" give false). commit writes to disk synchronously.
		SharedPreferences.Editor editor = sm.getEditor();
		editor.putString("notifiedAddress", notifiedAddress);
		editor.putString("xmppSecurityMode", "opt");
		editor.putBoolean("useCompression", false);
		editor.putBoolean("manuallySpecifyServerSettings", false);
		editor.putString("login", login);
		editor.putString("password", password);
		editor.putBoolean("useDifferentAccount", !login.equals(notifiedAddress));
		editor.commit();
	}

	/**
	 * This method creates an XMPPConnection and logins to it. On Success it
	 * saves the passed login data to the shared preferences
	 * 
	 * @param login
	 *            The user's login
	 * @param password
	 *            The user's password
	 * @param notifiedAddress
	 *            The address to show notifications from. Is usually the same as
	 *            login
	 * @param sm
	 *            The settings manager used to save the login data
	 */
	public static XMPPConnection makeConnectionAndSavePreferences(String login,
			String password, String notifiedAddress, KFSettingsManager sm)
			throws XMPPException {
		// The service name is the server part of the JID, e.g. "user@host/res" gives "host".
		// Preferences are saved only after login succeeds; an XMPPException propagates before
		// anything is written.
		String serviceName = StringUtils.parseServer(login);
		AndroidConnectionConfiguration connectionConfig = new AndroidConnectionConfiguration(
				serviceName);
		XMPPConnection connection = new XMPPConnection(connectionConfig);
		connection.connect();
		connection.login(login, password);
		savePreferences(login, password, notifiedAddress, sm);
		return connection;
	}
}
