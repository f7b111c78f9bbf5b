/*
 * Keeps a single shared wrapper around a private SharedPreferences file named by
 * KFConstants.APP_NAME, caching the account fields and current workgroup in memory. Each setter
 * writes through saveSetting, which commits the change and notifies BackupManager, then stores the
 * returned value in its field. A change listener reloads the cached fields after any key changes,
 * so writes made through getEditor also reach the cache. All domain getters build on getAppDomain,
 * which picks between two hosts using the stored flag, and per-workgroup or per-agent values sit
 * under keys formed by appending a suffix to the name.
 */
package com.zaltetro.lib.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zaltetro.lib.interfaces.KFCallBack;

public class KFSettingsManager {
    /**
     * Created by the first getSettingsManager call; the Context given then is kept for the life of
     * the process, and later Contexts are ignored.
     */
    private static KFSettingsManager s_settingsManager = null;
    
    //普通域名与IP服务器地址
    private String NORMAL_HOST = "xmpp.support-desk.example";
    private String IP_HOST     = "203.0.113.10";
    
    //会话回调函数
    public KFCallBack m_callBack = null;
    /**
     * Boxed Boolean starting as false; unboxing it only fails if null is assigned.
     */
    public Boolean m_showMenu = false;
    
    //聊天窗口标题
    public String m_chatWinTitleString = "";
    
    //设置默认显示的聊天记录条数，默认显示最近5条聊天记录
    public int m_initShowMessageCount  = 5;
    
    private SharedPreferences m_sharedPreferences;
    
    private Context m_context;
    
    private String m_username;
    private String m_password;
    private String m_nickname;
    /**
     * Boxed flag loaded by the constructor, so isIpServerModeEnabled can unbox it without a null
     * check once construction has finished.
     */
    private Boolean m_isIpServerEnabled;

    // the workgroup whose queue room is open (KFQChatActivity, MUCChatPacketListener) and its room
    private String m_currentWorkgroupName;
    /**
     * Written to the "current_muc_jid" key; updatePreferenceValues does not reload this field.
     */
    private String m_currentMUCJID;

    public String currentWorkgroupName() {
    	return m_currentWorkgroupName;
    }

    public void setCurrentWorkgroupName(String value) {
    	m_currentWorkgroupName = saveSetting("current_workgroup_name", value);
    }

    public void setCurrentMUCJID(String value) {
    	m_currentMUCJID = saveSetting("current_muc_jid", value);
    }

    /**
     * The flag is read on every call, so a change made by enableIPServerMode shows up in the next
     * domain lookup.
     */
    public boolean isIpServerModeEnabled() {
    	return m_isIpServerEnabled;
    }
    
    //启用/禁用IP服务器模式
    public void enableIPServerMode(boolean enableFlag) {
        m_isIpServerEnabled = saveSetting("ipserverenabled", enableFlag);
    }
    
    /**
     * The host under every derived domain below; for example, getAppAtWorkgroupDomain appended to
     * "sales" gives "sales@workgroup." followed by this host.
     */
    public String getAppDomain() {
    	
    	if(this.isIpServerModeEnabled()) {
    		return IP_HOST;
    	}
    	else {
    		return NORMAL_HOST;
    	}
    }
    
    public String getAppAtDomain() {
    	return "@" + this.getAppDomain();
    }
    
    public String getAppAtWorkgroupDomain() {
    	return "@workgroup." + this.getAppDomain();
    }
    
    public String getAppWorkgroupDomain() {
    	return "workgroup." + this.getAppDomain();
    }
    
    public String getAppValidateDomain() {
    	return "validate." + this.getAppDomain();
    }
    
    public String getAppFAQDomain() {
    	return "faq." + this.getAppDomain();
    }
    
    public String getAppMenuDomain() {
    	return "menu." + this.getAppDomain();
    }
    
    //Tag Domain
    public String getAppTagDomain() {
    	return "tag." + this.getAppDomain();
    }
    
    //Robot Domain
    public String getAppRobotDomain() {
    	return "robot." + this.getAppDomain();
    }
    
    public String getUsername(){
        return m_username;
    }    
    
    public void setUsername(String value){    
        m_username = saveSetting("username", value);
    }
    
    public String getPassword(){
        return m_password;
    }
    
    public void setPassword(String value) {
        m_password = saveSetting("password", value);
    }
    
    public String getNickname(){
    	// An empty or whitespace-only nickname falls back to the username, so "  " returns
    	// m_username.
    	if(m_nickname==null||m_nickname.trim().length()==0)
    		return m_username;
        return m_nickname;
    }
    
    public void setNickname(String value){ 
        m_nickname = saveSetting("nickname", value);
    }
    
    public String getAgentname(String workgroupName){
        // The key is the workgroup name plus "_agentname", so a null workgroup name becomes the
        // key "null_agentname"; the default matches KFConstants.VISITOR.
        return getString(workgroupName + "_agentname", "visitor");
    }    
    
    public void setAgentname(String workgroupName, String value) {
        saveSetting(workgroupName + "_agentname", value);
    }
    
    public String getAgentnickname(String agentname){
        // Java evaluates arguments first, so the default string resource is resolved by name on
        // every call, even when a stored nickname exists.
        return getString(agentname+"_agentnickname", m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_default_agentnickname")));
    }    
    
    public void setAgentnickname(String agentname, String agentnickname) {
        saveSetting(agentname+"_agentnickname", agentnickname);
    }
    
    public String getAgentavatar(String agentname){
        return getString(agentname+"_agentavatar", m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_default_agentavatarurl")));
    }    
    
    public void setAgentavatar(String agentname, String agentavatar) {
        saveSetting(agentname+"_agentavatar", agentavatar);
    }
    
    public String getChatSessionId(String workgroupName){
        // KFUtils.getDefaultSessionId is called on every lookup, even when a session id is already
        // stored for the workgroup.
        return getString(workgroupName + "_sessionid", KFUtils.getDefaultSessionId());
    }    
    
    public void setChatSessionId(String workgroupName, String sessionId) {
        saveSetting(workgroupName + "_sessionid", sessionId);
    }
    
    //是否显示notification、ticker等信息
    public Boolean getIfShowNotification(String workgroupName){
        // Notifications are shown by default until false is stored for the workgroup.
        return getBoolean(workgroupName+"_ifshownotification", true);
    }
    
    public void setIfShowNotification(String workgroupName, Boolean show) {
        saveSetting(workgroupName+"_ifshownotification", show);
    }
    
    private KFSettingsManager(Context context) {
        m_context = context;
        m_sharedPreferences = m_context.getSharedPreferences(KFConstants.APP_NAME, Context.MODE_PRIVATE);
        // mChangeListener is a field initialiser, which runs before this constructor body, so the
        // listener is already non-null when it is registered here.
        m_sharedPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
        
        // Loads the cache once at startup, because the listener only fires on later changes.
        updatePreferenceValues();
    }

    public static KFSettingsManager getSettingsManager(Context context) {
        // Lazy creation without locking; the first caller's Context becomes the stored m_context.
        if(s_settingsManager==null)
            s_settingsManager = new KFSettingsManager(context);
        return s_settingsManager;
    }
    
    //change listener
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {
                    // Every key change reloads all five cached fields, whichever key changed.
                    updatePreferenceValues();

                }
            };
            
    /**
     * Default values: empty strings for the account fields, false for IP mode, and null for the
     * current workgroup.
     */
    private void updatePreferenceValues() {
        m_username = getString("username", "");
        m_password = getString("password", "");
    	m_nickname = getString("nickname", "");
    	m_isIpServerEnabled = getBoolean("ipserverenabled", false);
    	m_currentWorkgroupName = getString("current_workgroup_name", null);
    }
    
    public SharedPreferences.Editor getEditor() {
        return m_sharedPreferences.edit();
    }
    
    /**
     * commit writes synchronously before the backup request, so the returned value is already
     * saved; a null Boolean, Integer or Float throws NullPointerException when it is unboxed, and
     * nothing is stored.
     */
    public Boolean saveSetting(String key, Boolean value){
        getEditor().putBoolean(key, value).commit();
        OnPreferencesUpdated(key);
        return value;
    }

    public String saveSetting(String key, String value){  
        getEditor().putString(key, value).commit();
        OnPreferencesUpdated(key);
        return value;
    }
    
    public Integer saveSetting(String key, Integer value){
        getEditor().putInt(key, value).commit();
        OnPreferencesUpdated(key);
        return value;
    }

    public Float saveSetting(String key, Float value){
        getEditor().putFloat(key, value).commit();
        OnPreferencesUpdated(key);
        return value;
    }
    
    public boolean SharedPreferencesContains(String key) {
        return m_sharedPreferences.contains(key);
    }

    
    /**
     * The key is not used; any update asks BackupManager to schedule a backup of the app's data.
     */
    public void OnPreferencesUpdated(String key)
    {
        // Requires API level 8 or higher, where BackupManager is available.
        if (Build.VERSION.SDK_INT >= 8) {
            BackupManager bm = new BackupManager(m_context);
            bm.dataChanged();            
        }
    }
    
    /**
     * A key stored under another type, such as an int read with getString, throws
     * ClassCastException; these getters log the failure and return the default instead.
     */
    public String getString(String key, String def) {
        try {
            return m_sharedPreferences.getString(key, def);
        } catch (ClassCastException e) {
            KFLog.d("Failed to retrive setting " + key);
            return def;
        }
    }
    
    public int getInt(String key, int def) {
        try {
            return m_sharedPreferences.getInt(key, def);
        } catch (ClassCastException e) {
            KFLog.d("Failed to retrive setting " + key);
            return def;
        }
    }

    
    public boolean getBoolean(String key, boolean def) {
        try {
            return m_sharedPreferences.getBoolean(key, def);
        } catch (ClassCastException e) {
            KFLog.d("Failed to retrive setting " + key);
            return def;
        }
    }
    

    public float getFloat(String key,float defaultVaule) {
        try {
            return m_sharedPreferences.getFloat(key,defaultVaule );
        } catch (ClassCastException e) {
            KFLog.d("Failed to retrive setting " + key);
            return defaultVaule;
        }
    }
}
