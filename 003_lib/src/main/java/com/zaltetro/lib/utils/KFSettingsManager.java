/*
 * Keeps the app's account and debug settings in one private SharedPreferences file and mirrors
 * them in fields, so the getters read memory, not storage. One instance is created on first
 * request; its constructor registers a change listener and loads every field. Each setter writes
 * through a typed saveSetting overload, which commits at once, asks the backup service to back up
 * again, and returns the value so the setter can keep it in its field. Any change to the file,
 * from here or elsewhere, makes the listener reload all fields.
 */
package com.zaltetro.lib.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;

/***
 * 应用设置管理器
 * 
 */
public class KFSettingsManager {

    public static boolean connectionSettingsObsolete;
    
    private Context context;
    private SharedPreferences preferences;
    
    private static KFSettingsManager instance=null;
    
    private String username;
    private String password;
    private String nickname;
    private String agentname;
    private Boolean debugMode; // 调试模式
    
    private String currentWorkgroupName;

    public String currentWorkgroupName(){
    	
    	return this.currentWorkgroupName;
    }
    
    public void setCurrentWorkgroupName(String value){
    	
    	this.currentWorkgroupName = saveSetting("current_workgroup_name", value);
    }
    
    public Boolean isDebugMode() {
		return this.debugMode;
	}
	public void setDebugMode(Boolean debugMode) {
		this.debugMode = saveSetting("develper_debug_mode", debugMode);
	}
	    
    public String getUsername() {
	    return this.username;
    }
    public void setUsername(String value){
    	this.username = saveSetting("username", value);
    }
	
	public String getPassword() {
	    return this.password;
	}
	public void setPassword(String value){
		this.password = saveSetting("password", value);
	}
	
	public String getNickname() {
	    return this.nickname;
	}
	public void setNickname(String value){
		this.nickname = saveSetting("nickname", value);
	}
	
	public String getAgentname() {
	    return this.agentname;
	}
	public void setAgentname(String value){
		this.agentname = saveSetting("agentname", value);
	}
	
	private KFSettingsManager(Context context)
	{
		this.context = context;
		
		preferences = this.context.getSharedPreferences(KFTools.APP_NAME, Context.MODE_PRIVATE);
		// The listener field is already set here: field initializers run before the constructor
		// body, even though the field is declared further down.
		preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Load the settings from the SharedPreference.
        loadSettings();
	}
	
	/**
	 * Only the first caller's context is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static KFSettingsManager getSettingsManager(Context context)
	{
		if (instance == null)
		{
			instance = new KFSettingsManager(context);
			return instance;
		}
		else
		{
			return instance;
		}
	}

    
    /**
     * Load settings from the SharedPreference
     * 
     * 从SharedPreference中加载设置
     */
    final void loadSettings()
    {
    	// Text keys fall back to an empty string when absent, but current_workgroup_name falls
    	// back to null, so callers of currentWorkgroupName must handle null.
    	this.username = getString("username", "");
    	this.password = getString("password", "");
    	this.nickname = getString("nickname", "");
    	this.agentname = getString("agentname", "");
    	this.currentWorkgroupName = getString("current_workgroup_name", null);
    	
    	this.debugMode = getBoolean("develper_debug_mode", false);
    }
    
    /**
     * 监听设置的改变
     */
    private OnSharedPreferenceChangeListener preferenceChangeListener = new OnSharedPreferenceChangeListener(){
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
            // The key is ignored. Every change, including those made by this class's own setters,
            // reloads all six fields.
            loadSettings();
        }
    };
	
	//-----------------------------------------------------------------------------------------
    
	public Editor getEditor() {
		return preferences.edit();
	}
	
	/**
	 * The Boolean, Integer and Float overloads unbox value for the primitive put call, so a null
	 * value throws NullPointerException before anything is committed.
	 */
	public Boolean saveSetting(String setting, Boolean value) {
		
		Editor editor = getEditor();
        editor.putBoolean(setting, value);
        editor.commit();
        OnPreferencesUpdated(setting);
        
        return value;
	}
	
	public String saveSetting(String setting, String value) {
		
		Editor editor = getEditor();
        editor.putString(setting, value);
        editor.commit();
        OnPreferencesUpdated(setting);
        
        return value;
	}
	
	public Integer saveSetting(String setting, Integer value) {
		
		Editor editor = getEditor();
        editor.putInt(setting, value);
        editor.commit();
        OnPreferencesUpdated(setting);
        
        return value;
	}
	
	public Float saveSetting(String setting, Float value) {
		
		Editor editor = getEditor();
        editor.putFloat(setting, value);
        editor.commit();
        OnPreferencesUpdated(setting);
        
        return value;
	}

	public boolean SharedPreferencesContains(String key)
	{
		return preferences.contains(key);
	}
	
	public void OnPreferencesUpdated(String key) {
        // If running on Froyo or newer, update the backup
        if (Build.VERSION.SDK_INT >= 8) {
            new BackupManager(context).dataChanged();
        }
    }
	
	/**
	 * Return String value of setting or default, if the value doesn't exist or
	 * cannot be converted to String
	 */
    public String getString(String key, String defaultValue) {
        
    	try {
            // If the key holds another type, for example a boolean saved through
            // saveSetting(String, Boolean), getString throws ClassCastException and the default is
            // returned after a debug log line.
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException ex) {
        	
        	KFLog.d("Failed to retrive setting " + key);
        	
            return defaultValue;
        }
    }

    /**
     * Return int value of setting or default, if the value doesn't exist, or cannot be converted to int
     */
    public int getInt(String key, int defaultValue) {
        
    	try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException ex) {
        	
        	KFLog.d("Failed to retrive setting " + key);
        	
            return defaultValue;
        }
    }

    /**
     * Return boolean value of setting or default, if the value doesn't exist, or cannot be converted to boolean
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        
    	try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException ex) {
            
        	KFLog.d("Failed to retrive setting " + key);
        	
            return defaultValue;
        }
    }
    
    /**
     * Return float value of setting or default, if the value doesn't exist, or cannot be converted to float
     */
    public float getFloat(String key, float defaultValue) {
        
    	try {
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException ex) {
            
        	KFLog.d("Failed to retrive setting " + key);
        	
            return defaultValue;
        }
    }

}
