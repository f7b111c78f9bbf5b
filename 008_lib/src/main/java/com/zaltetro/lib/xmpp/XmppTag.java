/*
 * Keeps one shared set of user tags and pushes changes to the server over XMPP or HTTP. Each
 * updateTag* method first stores the value through its setTag* method, then a send* helper builds
 * an IQ and sends it on the shared connection. If that connection is missing, closed or
 * unauthenticated, the helper starts the visitor login instead and the change is not sent. The
 * connection is only captured by the listener from registerListener, so that call must come before
 * any send can succeed. The httpUpdate* methods and updateDeviceInfo send similar data as blocking
 * GET requests with URL-encoded query parameters.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.os.Build;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppConnectionChangeListener;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class XmppTag {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static XmppTag instance;
	/**
	 * Static, so every caller sees the same tags; created lazily by getUserTags rather than in the
	 * constructor.
	 */
	private static KFUserTagsEntity userTags;
	/**
	 * Written only by the listener from registerListener, so it stays null until a connection is
	 * established and every send falls back to visitor login until then.
	 */
	static XMPPConnection connection;
	
	/**
	 * Context from the first creation, used for the visitor login, the app key and the version
	 * lookups.
	 */
	private static Context context;
	/**
	 * Package-visible so the top-level packet classes can read the username for their from
	 * address.
	 */
	static KFSettingsManager settingsManager;

    /**
     * Private so creation goes through getInstance; it assigns the static context and settings
     * manager that every other method depends on.
     */
    private XmppTag(Context aContext) {
        context = aContext;
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }
    
    /**
     * Each established connection replaces the stored one, so packets always go to the most recent
     * connection reported by the manager.
     */
    public void registerListener(KFXmppManager xmppManager)
    {
    	xmppManager.registerConnectionChangeListener(new KFXmppConnectionChangeListener() {
			
			@Override
			public void onConnectionEstablished(XMPPConnection connection) {
				XmppTag.connection = connection;
			}
		});
    }

    /**
     * The context is only used on the first call; for example getInstance(a) then getInstance(b)
     * both return the instance built with a.
     */
    public static XmppTag getInstance(Context aContext) {
        if (instance == null)
            instance = new XmppTag(aContext);
        return instance;
    }
    
    /**
     * Never returns null: an empty entity is created on first use and kept for later calls.
     */
    public KFUserTagsEntity getUserTags()
    {
    	if (userTags == null)
    		userTags = new KFUserTagsEntity();
   	
    	return userTags;
    }
    
    /**
     * Falls back to the stored username when the tag nickname is null or empty; for example a
     * nickname of "" returns the username.
     */
    public String getNickname()
    {
    	String nickname = getUserTags().getNickname();
    	if (nickname != null && nickname.length() > 0)
    	{
    		return nickname;
    	}
    	else
    	{
    		return settingsManager.getUsername();
    	}
    	
    }
    
    /**
     * Unlike the other setters, this one also persists the nickname through the settings manager.
     */
    public void setTagNickname(String nickname)
    {
    	getUserTags().setNickname(nickname);
    	settingsManager.setNickname(nickname);
    }
    
    /**
     * The local value is stored before sending, so it stays changed even when the send falls back
     * to visitor login.
     */
    public void updateTagNickname(String nickname)
    {
    	setTagNickname(nickname);    	
    	sendNicknameUpdate(nickname);
    }
    
    /**
     * Changes only the in-memory tags; nothing is sent or persisted.
     */
    public void setTagSex(String sex)
    {
    	getUserTags().setSex(sex);
    }
    
    /**
     * Same pattern as updateTagNickname: local store first, then an XMPP send that is dropped when
     * not authenticated.
     */
    public void updateTagSex(String sex)
    {
    	setTagSex(sex);
    	sendSexUpdate(sex);
    }
    
    public void setTagLanguage(String language)
    {
    	getUserTags().setLanguage(language);
    }
    
    public void updateTagLanguage(String language)
    {
    	setTagLanguage(language);
    	sendLanguageUpdate(language);
    }
    
    public void setTagCity(String city)
    {
    	getUserTags().setCity(city);
    }
    
    public void updateTagCity(String city)
    {
    	setTagCity(city);
    	sendCityUpdate(city);
    }
    
    /**
     * Changes only the in-memory tags; nothing is sent.
     */
    public void setTagProvince(String province)
    {
    	getUserTags().setProvince(province);
    }
    
    public void updateTagProvince(String province)
    {
    	setTagProvince(province);
    	sendProvinceUpdate(province);
    }
    
    public void setTagCountry(String country)
    {
    	getUserTags().setCountry(country);
    }
    
    public void updateTagCountry(String country)
    {
    	setTagCountry(country);
    	sendCountryUpdate(country);
    }
    
    public void setTagOther(String other)
    {
    	getUserTags().setOther(other);
    }
    
    public void updateTagOther(String other)
    {
    	setTagOther(other);
    	sendOtherUpdate(other);
    }
    
    public void setTagMobile(String mobile)
    {
    	getUserTags().setMobile(mobile);
    }
    
    /**
     * Sends through the top-level mobile packet class rather than an inner class; the connection
     * check and fallback are the same.
     */
    public void updateTagMobile(String mobile)
    {
    	setTagMobile(mobile);
    	sendMobileUpdate(mobile);
    }
    
    public void setTagQQ(String qq)
    {
    	getUserTags().setQq(qq);
    }
    
    public void updateTagQQ(String qq)
    {
        setTagQQ(qq);
    	sendQqUpdate(qq);
    }
    
    public void setTagEmail(String email)
    {
    	getUserTags().setEmail(email);
    }
    
    public void updateTagEmail(String email)
    {
    	setTagEmail(email);
    	sendEmailUpdate(email);
    }
    
    /**
     * Queries the tags of the current user by passing the stored username.
     */
    public void queryMyUserTag()
    {
    	queryUserTag(settingsManager.getUsername());
    }
    
    /**
     * Only sends the request; this method neither waits for nor reads a reply.
     */
    public void queryUserTag(String username)
    {    	
		if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			QueryUserTags queryUserTags = new QueryUserTags(username);
			connection.sendPacket(queryUserTags);
    	}
		else
		{
			// Without an authenticated connection the query is not queued; the visitor login is
			// started and the query must be issued again later.
			KFAPIs.visitorLogin(context);
		}
    }
    
    // Escapes a value for use inside a double-quoted XML attribute; null is passed through
    static String escapeXmlAttribute(String value)
    {
    	if (value == null)
    		return null;
    	// Example: a"b&c becomes a&quot;b&amp;c. Single quotes are escaped too, so the result also
    	// fits a single-quoted attribute.
    	StringBuilder escaped = new StringBuilder(value.length());
    	// Walks the value one character at a time; the five XML special characters become entities
    	// and all others are copied unchanged, so the result is never shorter than the input.
    	for (int i = 0; i < value.length(); i++)
    	{
    		char ch = value.charAt(i);
    		switch (ch)
    		{
    		// Ampersand is handled in the same single pass, so the entities written for other
    		// characters are never escaped a second time.
    		case '&': escaped.append("&amp;"); break;
    		case '<': escaped.append("&lt;"); break;
    		case '>': escaped.append("&gt;"); break;
    		case '"': escaped.append("&quot;"); break;
    		case '\'': escaped.append("&apos;"); break;
    		default: escaped.append(ch);
    		}
    	}
    	return escaped.toString();
    }
    
    /**
     * GET IQ asking the tag service for the tags of the given username; the from address is the
     * current user whatever username is queried.
     */
    class QueryUserTags extends IQ {

        private String username;
        
        public QueryUserTags(String username) {
            super();
            
            this.username = username;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.GET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 // The requested username is escaped like the update values, so quotes or ampersands
        	 // in it do not break the attribute.
        	 StringBuilder.append("<query-user-tags xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" username=\""+escapeXmlAttribute(username)+"\"/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * All three checks must pass before sending; otherwise the visitor login is started and this
     * nickname update is dropped rather than retried.
     */
    private void sendNicknameUpdate(String nickname)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagNickname updateUserTagNickname = new UpdateUserTagNickname(nickname);
			connection.sendPacket(updateUserTagNickname);
    	}
		else
		{
			KFAPIs.visitorLogin(context);
		}			
    }
    
    /**
     * SET packet with the same layout as the top-level email, mobile and QQ packets; only the
     * child element name differs.
     */
    class UpdateUserTagNickname extends IQ {

        private String value;
        
        public UpdateUserTagNickname(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 // The element name tells the server which tag the value attribute belongs to.
        	 StringBuilder.append("<update-user-tag-nickname xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" +"/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the sex packet.
     */
    private void sendSexUpdate(String sex)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagSex updateUserTagSex = new UpdateUserTagSex(sex);
			connection.sendPacket(updateUserTagSex);
    	}
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    /**
     * SET packet whose element name marks the value as the sex tag.
     */
    class UpdateUserTagSex extends IQ {

        private String value;
        
        public UpdateUserTagSex(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-sex xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the language packet.
     */
    private void sendLanguageUpdate(String language)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagLanguage updateUserTagLanguage = new UpdateUserTagLanguage(language);
			connection.sendPacket(updateUserTagLanguage);
    	}
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    class UpdateUserTagLanguage extends IQ {

        private String value;
        
        public UpdateUserTagLanguage(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-language xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the city packet.
     */
    private void sendCityUpdate(String city)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagCity updateUserTagCity = new UpdateUserTagCity(city);
			connection.sendPacket(updateUserTagCity);
    	}
		else
		{
			KFAPIs.visitorLogin(context);
		}		
    }
    
    class UpdateUserTagCity extends IQ {

        private String value;
        
        public UpdateUserTagCity(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-city xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the province packet.
     */
    private void sendProvinceUpdate(String province)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagProvince updateUserTagProvince = new UpdateUserTagProvince(province);
			connection.sendPacket(updateUserTagProvince);
    	}	
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    class UpdateUserTagProvince extends IQ {

        private String value;
        
        public UpdateUserTagProvince(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-province xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the country packet.
     */
    private void sendCountryUpdate(String country)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagCountry updateUserTagCountry = new UpdateUserTagCountry(country);
			connection.sendPacket(updateUserTagCountry);
    	}	
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    class UpdateUserTagCountry extends IQ {

        private String value;
        
        public UpdateUserTagCountry(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-country xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Same check and fallback as sendNicknameUpdate, with the other-tag packet.
     */
    private void sendOtherUpdate(String other)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			UpdateUserTagOther updateUserTagOther = new UpdateUserTagOther(other);
			connection.sendPacket(updateUserTagOther);
    	}
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    class UpdateUserTagOther extends IQ {

        private String value;
        
        public UpdateUserTagOther(String value) {
            super();
            
            this.value = value;
            this.setFrom(settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
            this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
            this.setType(Type.SET);
        }

        @Override
        public String getChildElementXML() {
        	 StringBuilder StringBuilder = new StringBuilder();
        	 StringBuilder.append("<update-user-tag-other xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + escapeXmlAttribute(value) + "\"" + "/>");
        	 return StringBuilder.toString();
        }
    }
    
    /**
     * Builds the top-level mobile packet and passes this instance as its tag reference.
     */
    private void sendMobileUpdate(String mobile)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			XmppTag$UpdateUserTagMobile updateUserTagMobile = new XmppTag$UpdateUserTagMobile(this, mobile);
			connection.sendPacket(updateUserTagMobile);
    	}	
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    /**
     * Builds the top-level QQ packet; the check and fallback match the other senders.
     */
    private void sendQqUpdate(String qq)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			XmppTag$UpdateUserTagQQ updateUserTagQq = new XmppTag$UpdateUserTagQQ(this, qq);
			connection.sendPacket(updateUserTagQq);
    	}	
		else
		{
			KFAPIs.visitorLogin(context);
		}		
    }
    
    /**
     * Builds the top-level email packet; the check and fallback match the other senders.
     */
    private void sendEmailUpdate(String email)
    {
    	if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			XmppTag$UpdateUserTagEmail updateUserTagEmail = new XmppTag$UpdateUserTagEmail(this, email);
			connection.sendPacket(updateUserTagEmail);
    	}	
		else
		{
			KFAPIs.visitorLogin(context);
		}	
    }
    
    /**
     * Reports the app key, username, device model, SDK level, OS release and app version as GET
     * parameters, and blocks until the response code arrives; Android refuses network calls on the
     * main thread, so run this on a worker thread.
     */
    public void updateDeviceInfo()
    {
    	String appKey = KFUtils.getAppKey(context);
    	String username = settingsManager.getUsername();
    	String deviceModel = Build.MODEL; 							// 设备型号 
    	// SDK_INT is an int, so it is turned into a string to be URL-encoded like the other
    	// values.
    	String versionSdk = String.valueOf(android.os.Build.VERSION.SDK_INT); 				// 设备SDK版本
    	String versionRelease = android.os.Build.VERSION.RELEASE;	// 设备的系统版本
    	String appVersionCode = KFUtils.getVersionCode(context);	// 应用的版本号
    	String appVersionName = KFUtils.getVersionName(context);	// 应用的版本名称
    	
    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_DEVICEINFO);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("appkey="+URLEncoder.encode(appKey, "UTF-8"));
    		strUrl.append("&username="+URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&devicemodel="+URLEncoder.encode(deviceModel, "UTF-8"));
    		strUrl.append("&versionsdk="+URLEncoder.encode(versionSdk, "UTF-8"));
    		strUrl.append("&versionrelease="+URLEncoder.encode(versionRelease, "UTF-8"));
    		strUrl.append("&appversionname="+URLEncoder.encode(appVersionName, "UTF-8"));
    		strUrl.append("&appversioncode="+URLEncoder.encode(appVersionCode, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) 
    				new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		// getResponseCode sends the request and waits; only 200 counts as success, and every
    		// other code, including other 2xx codes, is logged as failed.
    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update Deviceinfo success");
    		}
    		else
    		{
    			KFLog.d("update Deviceinfo failed");
    		}
    		} finally {
    			// Disconnecting in finally releases the connection even when reading the response
    			// code throws.
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			// Any IOException from building the URL, connecting or reading the code is printed and
			// swallowed, so the caller gets no sign of failure.
			e.printStackTrace();
		}
    	
    }
    
    // HTTP接口定制KEFU昵称
    public void httpUpdateTagNickname(String newNickname) {
    	
    	// Only sends the nickname to the server; unlike updateTagNickname it changes neither the
    	// local tags nor the stored settings.
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATENICKNAME);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&nickname=" + URLEncoder.encode(newNickname, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Same request shape as httpUpdateTagNickname, with a sex parameter; the local tags are not
     * changed.
     */
    public void httpUpdateTagSex(String newSex) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATESEX);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&sex=" + URLEncoder.encode(newSex, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same request shape as httpUpdateTagNickname, with a city parameter; the local tags are not
     * changed.
     */
    public void httpUpdateTagCity(String newCity) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATECITY);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&city=" + URLEncoder.encode(newCity, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same request shape as httpUpdateTagNickname, with a language parameter; the local tags are
     * not changed.
     */
    public void httpUpdateTagLanguage(String newLanguage) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATELANGUAGE);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&language=" + URLEncoder.encode(newLanguage, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same request shape as httpUpdateTagNickname, with a province parameter; the local tags are
     * not changed.
     */
    public void httpUpdateTagProvince(String newProvince) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATEPROVINCE);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&province=" + URLEncoder.encode(newProvince, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same request shape as httpUpdateTagNickname, with a country parameter; the local tags are
     * not changed.
     */
    public void httpUpdateTagCountry(String newCountry) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATECOUNTRY);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&country=" + URLEncoder.encode(newCountry, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same request shape as httpUpdateTagNickname, with an other parameter; the local tags are not
     * changed.
     */
    public void httpUpdateTagOther(String newOther) {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATEOTHER);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+ URLEncoder.encode(username, "UTF-8"));
    		strUrl.append("&other=" + URLEncoder.encode(newOther, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		try {
    		urlConn.setRequestMethod("GET");

    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update nickname success");
    		}
    		else
    		{
    			KFLog.d("update nickname failed");
    		}
    		} finally {
    			urlConn.disconnect();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * The request carries only the username and no time value.
     */
    public void httpUpdateUserLoginTime() {
    	
    	String username = settingsManager.getUsername();

    	try {
			
    		// 拼接请求URL
    		StringBuilder strUrl = new StringBuilder(KFTools.RESTAPI_UPDATELOGINTIME);
    		strUrl.append("?");

    		// GET查询参数
    		strUrl.append("username="+URLEncoder.encode(username, "UTF-8"));
    		
    		HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl.toString()).openConnection();
    		urlConn.setRequestMethod("GET");

    		// Only a 200 response is logged as success; any other code is logged as failed, and
    		// IOExceptions are printed and swallowed.
    		int nRestCode = urlConn.getResponseCode();
    		if (nRestCode == 200)
    		{
    			KFLog.d("update logintime success");
    		}
    		else
    		{
    			KFLog.d("update logintime failed");
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
