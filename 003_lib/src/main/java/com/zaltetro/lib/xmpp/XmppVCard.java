/*
 * Holds the current user's vCard and a cached KFUserTagsEntity built from its fields, both static
 * and shared. On each connected notification, the listener from registerListener fetches the
 * connection, reloads the vCard and rebuilds the cache, unless Android reports no connected
 * network. The getters read the cache or the vCard, and getNickname falls back to the username.
 * Each setter updates the cache when it exists and writes the field to the server through
 * setField. getInstance must run before anything that uses context.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.ui.widgets.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

public class XmppVCard {
	
	private static XmppVCard instance = null;
	static XMPPConnection connection;
	
	private static KFUserTagsEntity userTags = null;
	/**
	 * Null until the first connected notification, and replaced by a fresh load on each one after
	 * that.
	 */
	static VCard vCard;
	private static Context context;

	private XmppVCard(Context c) {
		context = c;
	}

	public void registerListener(KFXmppManager xmppManager) {
		xmppManager
				.registerConnectionChangeListener(new ConnectionChangeListener() {

					@Override
					public void notifyConnectionChanged(boolean status) {
						// Only a connected notification reloads; a disconnect leaves the vCard and
						// cache as they are.
						if (status == true) {
							try {
								// 初始化XMPPConnection
								connection = KFXmppManager.getInstanceConnection();
								
								vCard = new VCard();
								
								vCard.load(connection);
								
								// 判断当前网络连接状态
								ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
								// The vCard has already been loaded by this point. When no network
								// is active, only the cache rebuild below is skipped.
								if (networkInfo == null || !networkInfo.isConnected()) {
									
									KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_offline")), null, false);
									
									return;
								}
								
								// initialize tags
								userTags = new KFUserTagsEntity();
								userTags.setNickname(vCard.getField("NICKNAME"));
								userTags.setSex(vCard.getField("SEX"));
								userTags.setLanguage(vCard.getField("LANGUAGE"));
								userTags.setCity(vCard.getField("CITY"));
								userTags.setProvince(vCard.getField("PROVINCE"));
								userTags.setCountry(vCard.getField("COUNTRY"));
								userTags.setOther(vCard.getField("OTHER"));
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	public static XmppVCard getInstance(Context c) {
		if (instance == null) {
			instance = new XmppVCard(c);
		}

		return instance;
	}

	/**
	 * Expects the cache to exist. When the cached nickname is null, it reads the vCard. If
	 * getField gives "", the text "null", or blank text, trim().length() is 0 or the match holds,
	 * so the username becomes the nickname and is also saved to the server.
	 */
	public static String getNickname() {
		if (userTags.getNickname() == null) {
			String nickname = getField("NICKNAME");
			
			if (nickname == null || nickname.equals("null") || nickname.trim().length() == 0) {
				// 设置默认nickname为用户名
				
				String username = KFSettingsManager
						.getSettingsManager(context).getUsername();
				
				setTagNickname(username);
				userTags.setNickname(username);
			}
			else
			{
				userTags.setNickname(nickname);
			}
		}

		return userTags.getNickname();
	}

	/**
	 * Returns "" rather than null when not authenticated, which getNickname treats as blank.
	 */
	public static String getField(String key) {

		if (connection != null && connection.isAuthenticated()) {
			return vCard.getField(key);
		} else {
			return "";
		}
	}

	/**
	 * Returns the cache when present. Otherwise it builds the cache from nine vCard fields, or
	 * shows an offline toast and returns null when not authenticated.
	 */
	public KFUserTagsEntity getUserTags() {

		if (userTags != null) {
			return userTags;
		}

		if (connection != null && connection.isAuthenticated()) {
			String nickname = vCard.getField("NICKNAME");
			String sex = vCard.getField("SEX");
			String language = vCard.getField("LANGUAGE");
			String city = vCard.getField("CITY");
			String province = vCard.getField("PROVINCE");
			String country = vCard.getField("COUNTRY");
			String other = vCard.getField("OTHER");
			String appkey = vCard.getField("APPKEY");
			String linkfullID = vCard.getField("LINKFULLID");

			userTags = new KFUserTagsEntity();
			userTags.setNickname(nickname);
			userTags.setSex(sex);
			userTags.setLanguage(language);
			userTags.setCity(city);
			userTags.setProvince(province);
			userTags.setCountry(country);
			userTags.setOther(other);
			userTags.setAppkey(appkey);
			userTags.setLinkfullID(linkfullID);

		} else {
			KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_offline")), null, false);
		}

		return userTags;
	}

	/**
	 * Besides the nickname, it stamps the app key into the vCard and stores the nickname in local
	 * settings.
	 */
	public static void setTagNickname(String nickname) {
		if (userTags != null) {
			userTags.setNickname(nickname);
		}
		setField("NICKNAME", nickname);
		setTagAppkey();
		
		KFSettingsManager.getSettingsManager(context).setNickname(nickname);
	}

	public static void setTagSex(String sex) {
		if (userTags != null) {
			userTags.setSex(sex);
		}
		setField("SEX", sex);
	}

	public static void setTagLanguage(String language) {
		if (userTags != null) {
			userTags.setLanguage(language);
		}
		setField("LANGUAGE", language);
	}

	public static void setTagCity(String city) {
		if (userTags != null) {
			userTags.setCity(city);
		}
		setField("CITY", city);
	}
	
	public static void setTagProvince(String province) {
		if (userTags != null) {
			userTags.setProvince(province);
		}
		setField("PROVINCE", province);
	}

	public static void setTagCountry(String country) {
		if (userTags != null) {
			userTags.setCountry(country);
		}
		setField("COUNTRY", country);
	}
	
	public static void setTagOther(String other) {
		if (userTags != null) {
			userTags.setOther(other);
		}
		setField("OTHER", other);
	}

	public static void setTagAppkey() {
		
		String appkey = KFUtils.getAppKey(context);
		
		if (userTags != null) {
			userTags.setAppkey(appkey);
		}
		
		setField("APPKEY", appkey);
	}
	
	public static void setTagLinkFullID(String linkFullID) {
		if (userTags != null) {
			userTags.setLinkfullID(linkFullID);
		}
		
		setField("LINKFULLID", linkFullID);
	}
	
	/**
	 * Sets the field, then saves the whole vCard to the server. Save errors are only printed. When
	 * not authenticated, a toast is shown and the value is not written.
	 */
	public static void setField(String key, String value) {

		Boolean saved = false;

		if (connection != null && connection.isAuthenticated()) {

			vCard.setField(key, value);

			try {
				vCard.save(connection);
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
				saved = false;
			}
		} else {
			KFMainService.displayToast("", null, false);
			saved = false;
		}
	}
}
