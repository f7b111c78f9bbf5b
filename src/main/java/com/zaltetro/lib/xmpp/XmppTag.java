/*
 * Keeps the current user's profile tags in one process-wide cache and sends changes to the server,
 * either as custom XMPP IQ packets or as HTTP GET requests. getInstance creates the single
 * instance, and registerListener hooks it to the XMPP manager. Each new connection is then stored
 * in shared static state and immediately triggers a query for the user's own tags. Each update*
 * method first writes the value into the cached entity and then sends an IQ SET; without a
 * connected, authenticated session it calls KFAPIs.visitorLogin instead. The http* methods build
 * URL-encoded query strings and make network calls that block the calling thread, logging only
 * whether the reply code was 200.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.os.Build;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class XmppTag{
	
	/**
	 * Single shared instance, created on the first getInstance call and never replaced afterwards.
	 */
	private static XmppTag sXmppTag = null;
	/**
	 * Set only by the connection listener, so it stays null until the manager reports a
	 * connection. Until then every IQ send falls back to visitorLogin.
	 */
	private static XMPPConnection sConnection = null;
	
	/**
	 * Holds the context from the first getInstance call only; contexts passed to later calls are
	 * ignored because the instance already exists.
	 */
	private static Context sContext = null;
	private static KFSettingsManager sSettingsManager = null;
	/**
	 * Created lazily by getUserTags; all setTag* methods write into this one object, so the values
	 * are shared by every caller.
	 */
	private static KFUserTagsEntity sTagsEntity = null;
	
	/**
	 * Private so that instances come only from getInstance. It fills the static context and
	 * settings manager that the IQ classes and HTTP methods read later.
	 */
	private XmppTag(Context context){
		
		sContext = context;
		sSettingsManager = KFSettingsManager.getSettingsManager(context);
	}
	
	/**
	 * The anonymous listener is the only place sConnection is assigned, so IQ sending works only
	 * after this has been called with the manager.
	 */
	public void registerListener(KFXmppManager mXmppManager){
		XmppConnectionChangeListener xmppConnectionChangeListener = new XmppConnectionChangeListener(){

			@Override
			public void newConnection(XMPPConnection connection) {
				// The connection must be stored before querying, because queryUserTag reads
				// sConnection and would otherwise see the old or null value and fall into
				// visitorLogin.
				sConnection = connection;
				queryMyUserTag();
			}
		};
		
		mXmppManager.registerConnectionChangeListener(xmppConnectionChangeListener);
	}
	
	/**
	 * The context is used only when the instance is first built; for example, a later call with a
	 * different Activity still returns the instance holding the first context.
	 */
	public static XmppTag getInstance(Context context){
		if(null == sXmppTag){
			sXmppTag = new XmppTag(context);
		}		
		return sXmppTag;
	}
	
	/**
	 * Never returns null: the first call creates an empty entity, and later calls return the same
	 * one.
	 */
	public KFUserTagsEntity getUserTags(){
		if(null == sTagsEntity)
		{
			sTagsEntity = new KFUserTagsEntity();
		}
		return sTagsEntity;
	}
	
	/**
	 * Falls back to the settings username when the cached nickname is null or empty; for example,
	 * a nickname of "" returns the username instead.
	 */
	public String getNickname(){
		String nicknameString = getUserTags().getNickname();
		if(null != nicknameString && nicknameString.length() > 0){
			return nicknameString;
		}else{
			return sSettingsManager.getUsername();
		}
	}
	
	/**
	 * Unlike the other setTag* methods, this also persists the nickname in settings, not just in
	 * the in-memory entity.
	 */
	public void setTagNickname(String nickname){
		getUserTags().setNickname(nickname);
		sSettingsManager.setNickname(nickname);
	}
	
	/**
	 * The local change happens first and is kept even when the IQ cannot be sent because the
	 * session is down.
	 */
	public void updateTagNickname(String nickname){
		setTagNickname(nickname);
		updateUserTagNickname(nickname);
	}
	
	public void setTagSex(String sex){
		getUserTags().setSex(sex);
	}
	
	/**
	 * Every update* pair follows this order: cache first, then IQ. A failed send leaves the cache
	 * holding a value the server may not have.
	 */
	public void updateTagSex(String sex){
		setTagSex(sex);
		updateUserTagSex(sex);
	}
	
	public void setTagLanguage(String language){
		getUserTags().setLanguage(language);
	}
	
	public void updateTagLanguage(String language){
		setTagLanguage(language);
		updateUserTagLanguage(language);
	}
	
	public void setTagCity(String city){
		getUserTags().setCity(city);
	}
	
	public void updateTagCity(String city){
		setTagCity(city);
		updateUserTagCity(city);
	}
	
	public void setTagProvince(String province){
		getUserTags().setProvince(province);
	}
	
	public void updateTagProvince(String province){
		setTagProvince(province);
		updateUserTagProvince(province);
	}
	
	public void setTagCountry(String country){
		getUserTags().setCountry(country);
	}
	
	public void updateTagCountry(String country){
		setTagCountry(country);
		updateUserTagCountry(country);
	}
	
	public void setTagOther(String other){
		getUserTags().setOther(other);
	}
	
	public void updateTagOther(String other){
		setTagOther(other);
		updateUserTagOther(other);
	}
	
	public void setTagMobile(String mobile){
		getUserTags().setMobile(mobile);
	}
	
	public void updateTagMobile(String mobile){
		setTagMobile(mobile);
		updateUserTagMobile(mobile);
	}
	
	public void setTagQQ(String qq){
		getUserTags().setQq(qq);
	}
	
	public void updateTagQQ(String qq){
		setTagQQ(qq);
		updateUserTagQQ(qq);
	}
	
	public void setTagEmail(String email){
		getUserTags().setEmail(email);
	}
	
	public void updateTagEmail(String email){
		setTagEmail(email);
		updateUserTagEmail(email);
	}
	
	/**
	 * Queries the tags of the user whose name is stored in settings; the connection listener calls
	 * this on each new connection.
	 */
	public void queryMyUserTag(){
		
		queryUserTag(sSettingsManager.getUsername());
	}
	
	/**
	 * All three checks must pass before sending. Otherwise the query is dropped, not queued, and a
	 * visitor login is started instead. Your own tags are fetched again only when the listener
	 * reports the next connection.
	 */
	public void queryUserTag(String username){
		// IQ协议方式
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			QueryUserTags mQueryUserTags = new QueryUserTags(username);
			sConnection.sendPacket(mQueryUserTags);
		}else{
			KFAPIs.visitorLogin(sContext);
		}		
	}
	
	/**
	 * The same connected-and-authenticated guard and visitorLogin fallback are repeated in each
	 * private updateUserTag* helper below.
	 */
	private void updateUserTagNickname(String nickname){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagNickname mUserTagNickname = new UpdateUserTagNickname(nickname);
			sConnection.sendPacket(mUserTagNickname);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagSex(String sex){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagSex mUserTagSex = new UpdateUserTagSex(sex);
			sConnection.sendPacket(mUserTagSex);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagLanguage(String language){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagLanguage mUserTagLanguage = new UpdateUserTagLanguage(language);
			sConnection.sendPacket(mUserTagLanguage);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagCity(String city){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagCity mUserTagCity = new UpdateUserTagCity(city);
			sConnection.sendPacket(mUserTagCity);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagProvince(String province){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagProvince mUserTagProvince = new UpdateUserTagProvince(province);
			sConnection.sendPacket(mUserTagProvince);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagCountry(String country){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagCountry mUserTagCountry = new UpdateUserTagCountry(country);
			sConnection.sendPacket(mUserTagCountry);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagOther(String other){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagOther mUserTagOther = new UpdateUserTagOther(other);
			sConnection.sendPacket(mUserTagOther);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagMobile(String mobile){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagMobile mUserTagMobile = new UpdateUserTagMobile(mobile);
			sConnection.sendPacket(mUserTagMobile);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagQQ(String qq){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagQQ mUserTagQQ = new UpdateUserTagQQ(qq);
			sConnection.sendPacket(mUserTagQQ);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	private void updateUserTagEmail(String mail){
		if ((sConnection != null) && sConnection.isConnected() && sConnection.isAuthenticated()){
			UpdateUserTagEmail mUserTagEmail = new UpdateUserTagEmail(mail);
			sConnection.sendPacket(mUserTagEmail);
		}else{
			KFAPIs.visitorLogin(sContext);
		}
	}
	
	// Escapes characters that would break an XML attribute value
	private static String escapeXml(String value){
		// A null input returns null. String concatenation in the IQ builders then writes the
		// literal text "null" into the attribute.
		if (value == null){
			return null;
		}
		// The & must be replaced first. Otherwise the & in entities added by later replacements
		// would be escaped again; for example "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
		
	/**
	 * IQ of type GET, sent from the user's bare address (username plus the app's at-domain) to the
	 * tag domain. As an inner class it reads the outer sSettingsManager at construction time.
	 */
	private class QueryUserTags extends IQ {
		private String m_username;
		
		public QueryUserTags(String username) {
			m_username = username;
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.GET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // Only the username is escaped. For example, username a&b gives username = "a&amp;b"
	        // in the element built with the tag namespace.
	        buf.append("<query-user-tag2 xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" username = \"" + escapeXml(m_username) + "\"/>");
	        return buf.toString();
		}
	}
	
	/**
	 * Each UpdateUserTag* class below has the same shape: it stores one value, addresses a SET IQ
	 * the same way as the query, and differs only in the child element name.
	 */
	private class UpdateUserTagNickname extends IQ {
		private String m_nickname;
		
		public UpdateUserTagNickname(String nickname) {
			m_nickname = nickname;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // For example, a nickname of Tom "T" becomes value = "Tom &quot;T&quot;" inside
	        // update-user-tag-nickname.
	        buf.append("<update-user-tag-nickname xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_nickname) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagSex extends IQ {
		private String m_sex;
		
		public UpdateUserTagSex(String sex) {
			m_sex = sex;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // Same attribute layout as the nickname update; only the element name selects which
	        // tag the server changes.
	        buf.append("<update-user-tag-sex xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_sex) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagLanguage extends IQ {
		private String m_language;
		
		public UpdateUserTagLanguage(String language) {
			m_language = language;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // The value is escaped the same way, so a language string containing < or > cannot end
	        // the attribute early.
	        buf.append("<update-user-tag-language xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_language) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagCity extends IQ {
		private String m_city;
		
		public UpdateUserTagCity(String city) {
			m_city = city;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        buf.append("<update-user-tag-city xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_city) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagProvince extends IQ {
		private String m_province;
		
		public UpdateUserTagProvince(String province) {
			m_province = province;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        buf.append("<update-user-tag-province xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_province) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagCountry extends IQ {
		private String m_country;
		
		public UpdateUserTagCountry(String country) {
			m_country = country;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        buf.append("<update-user-tag-country xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_country) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagOther extends IQ {
		private String m_other;
		
		public UpdateUserTagOther(String other) {
			m_other = other;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // Free-form text is the most likely to contain quotes or ampersands, and these are
	        // turned into entities by escapeXml.
	        buf.append("<update-user-tag-other xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_other) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagMobile extends IQ {
		private String m_mobile;
		
		public UpdateUserTagMobile(String mobile) {
			m_mobile = mobile;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        buf.append("<update-user-tag-mobile xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_mobile) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagQQ extends IQ {
		private String m_qq;
		
		public UpdateUserTagQQ(String qq) {
			m_qq = qq;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        // Same pattern again; the element name update-user-tag-qq is the only part that
	        // differs from the other update IQs.
	        buf.append("<update-user-tag-qq xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_qq) + "\"/>");
	        return buf.toString();
		}
	}
	
	private class UpdateUserTagEmail extends IQ {
		private String m_email;
		
		public UpdateUserTagEmail(String email) {
			m_email = email;
			
			// as bare jid who send this IQ
			setFrom(sSettingsManager.getUsername() + sSettingsManager.getAppAtDomain());
			
			//Sets the XMPP address of the entity to which this packet is being sent
			setTo(sSettingsManager.getAppTagDomain()); 
			setType(IQ.Type.SET);
		}
		
		@Override
		public String getChildElementXML() {		 
			StringBuilder buf = new StringBuilder();
	        buf.append("<update-user-tag-email xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" value = \"" + escapeXml(m_email) + "\"/>");
	        return buf.toString();
		}
	}
	
	/**
	 * Sends device and app version details in one GET request. Every value is URL-encoded, so a
	 * null value makes URLEncoder.encode throw NullPointerException, which the IOException catch
	 * does not handle.
	 */
	public void updateDeviceInfo(){
		
		String appkey = KFUtils.getAppKey(sContext);
		String username = sSettingsManager.getUsername();
		String DeviceModel = Build.MODEL;
		// SDK_INT is an int, turned into text by concatenation; for example, 33 becomes "33".
		String VersionSDK = Build.VERSION.SDK_INT + "";
		String VersionRelease = Build.VERSION.RELEASE;
		String AppVersionCode = KFUtils.getVersionCode(sContext, XmppTag.class);
		String AppVersionName = KFUtils.getVersionName(sContext);
		
		try {
			
			// Builds base?appkey=...&username=...; URLEncoder turns a space into +. For example,
			// username "a b" is sent as username=a+b.
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_DEVICEINFO);		
	        buf.append("?");
	        buf.append("appkey="); buf.append(URLEncoder.encode(appkey, "UTF-8")); 
	        buf.append("&username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&devicemodel="); buf.append(URLEncoder.encode(DeviceModel, "UTF-8")); 
	        buf.append("&versionsdk="); buf.append(URLEncoder.encode(VersionSDK, "UTF-8")); 
	        buf.append("&versionrelease="); buf.append(URLEncoder.encode(VersionRelease, "UTF-8")); 
	        buf.append("&appversionname="); buf.append(URLEncoder.encode(AppVersionName, "UTF-8")); 
	        buf.append("&appversioncode="); buf.append(URLEncoder.encode(AppVersionCode, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			// openConnection does not contact the server yet; the request is actually made when
			// getResponseCode is called.
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			// Only exactly 200 counts as success; any other code, including other 2xx codes, is
			// logged as failed.
			if (conn.getResponseCode() == 200){
				KFLog.d("update Deviceinfo success");
			}else{
				KFLog.d("update Deviceinfo failed");
			}			
			} finally {
				// Disconnect runs whether or not reading the reply code throws, releasing the
				// connection in both cases.
				conn.disconnect();
			}
		}catch (IOException e) {  
			  e.printStackTrace(); 
		} 
	}
	
	/**
	 * Sends the nickname to the server over HTTP only; unlike updateTagNickname, it leaves the
	 * cached entity and settings unchanged.
	 */
	public void httpUpdateTagNickname(String nickname){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATENICKNAME);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        // A null nickname makes URLEncoder.encode throw, and that exception escapes this
	        // method.
	        buf.append("&nickname="); buf.append(URLEncoder.encode(nickname, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}			
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		} 
	}
	
	/**
	 * HTTP-only counterpart of updateTagSex; it takes the username from settings and does not
	 * touch the cache.
	 */
	public void httpUpdateTagSex(String sex){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATESEX);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&sex="); buf.append(URLEncoder.encode(sex, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}			
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}  
	}
	
	/**
	 * HTTP-only counterpart of updateTagCity; it follows the same request, reply-code check and
	 * disconnect order as the nickname method.
	 */
	public void httpUpdateTagCity(String city){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATECITY);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&city="); buf.append(URLEncoder.encode(city, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}
			} finally {
				conn.disconnect();
			}
			
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}  
	}
	
	/**
	 * HTTP-only counterpart of updateTagLanguage; the language is URL-encoded, so non-ASCII text
	 * is sent as UTF-8 percent escapes.
	 */
	public void httpUpdateTagLanguage(String language){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATELANGUAGE);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&language="); buf.append(URLEncoder.encode(language, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}		
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}  
	}
	
	/**
	 * HTTP-only counterpart of updateTagProvince, with the same username-plus-value query layout.
	 */
	public void httpUpdateTagProvince(String province){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATEPROVINCE);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&province="); buf.append(URLEncoder.encode(province, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}			
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}  
	}
	
	/**
	 * HTTP-only counterpart of updateTagCountry, with the same username-plus-value query layout.
	 */
	public void httpUpdateTagCountry(String country){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATECOUNTRY);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&country="); buf.append(URLEncoder.encode(country, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}			
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}   
	}
	
	/**
	 * HTTP-only counterpart of updateTagOther; free text is URL-encoded, so & or = in the value
	 * cannot split the query string.
	 */
	public void httpUpdateTagOther(String other){
		String username = sSettingsManager.getUsername();		
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATEOTHER);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        buf.append("&other="); buf.append(URLEncoder.encode(other, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			try {
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update nickname success");
			}else{
				KFLog.d("update nickname failed");
			}			
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		}  
	}
	
	/**
	 * Reports the user's login to the server with only the username as a parameter; the result is
	 * logged, not returned.
	 */
	public void httpUpdateUserLoginTime(){
		String username = sSettingsManager.getUsername();
		
		try {
			
			StringBuilder buf = new StringBuilder(KFConstants.RESTAPI_UPDATELOGINTIME);		
	        buf.append("?");
	        buf.append("username="); buf.append(URLEncoder.encode(username, "UTF-8")); 
	        
			URL url = new URL(buf.toString()); 
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			// Here the request runs outside a try/finally, so disconnect is not called after
			// reading the reply code.
			conn.setRequestMethod("GET"); 
			if (conn.getResponseCode() == 200){
				KFLog.d("update logintime success");
			}else{
				KFLog.d("update logintime failed");
			}
		} catch (IOException e) {  
			  e.printStackTrace(); 
		} 
		
	}
	
	
}
