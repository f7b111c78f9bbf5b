/*
 * Gathers stateless helpers for the chat code: manifest meta-data and package version lookups,
 * screen metrics, keyboard, vibration and toast control, and time formatting. Timestamps move as
 * strings in the "yyyy-MM-dd HH:mm:ss" shape: getDate produces it, toDate parses it back through a
 * per-thread formatter, and friendly_time and showTime compare the parsed dates with now or with
 * each other. The one piece of mutable state is the static sToast, through which showToast cancels
 * the previous toast before showing the next.
 */
package com.zaltetro.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class KFUtils {
	public static final String DBNAME = "zaltetro.db";
	
	/**
	 * Word characters, optionally joined by -, + or . before the @, and a domain that needs at
	 * least one dot, so "a.b@c-d.com" matches and "a@b" does not.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); 
	
	/**
	 * 读取metadata meta
	 */
	public static String getAppKey(Context context) {
		// Null when the manifest has no such meta-data entry.
		return getMetaValue(context, "com.zaltetro.lib.appkey");
	}
	
	public static String getMetaValue(Context context, String metaKey) {    
	    Bundle metaData = null;    
	    String apiKey = null;    
	    // Every failure path ends in null: missing arguments, an unknown package, no meta-data
	    // bundle, or no entry under the key. Bundle.getString also yields null when the stored
	    // value is not a string, as happens when the manifest value is numeric.
	    if (context == null || metaKey == null) {    
	        return null;    
	    }    
	    try {    
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(    
	                context.getPackageName(), PackageManager.GET_META_DATA);    
	        if (null != ai) {    
	            metaData = ai.metaData;    
	        }    
	        if (null != metaData) {    
	            apiKey = metaData.getString(metaKey);    
	        }    
	    } catch (NameNotFoundException e) {    
	    }    
	    return apiKey;    
	} 
	
	public static void showSysSoftKeybord(Context context,boolean show){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// toggleSoftInput flips the current state, so asking to show while the keyboard is already
		// up hides it.
		if(show){
			imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,InputMethodManager.HIDE_NOT_ALWAYS);
		}else{
			// Hiding requires context to be a KFChatActivity. Any other context fails at the
			// cast.
			imm.hideSoftInputFromWindow(((KFChatActivity)context).getWindow().getDecorView().getWindowToken(), 0); 
		}
	}
	
	public final static String ACCOUNT_USERNAME_KEY = "account_username";
	public final static String ACCOUNT_PASSWORD_KEY = "account_password";
	public final static String AUTO_SAVE_ACCOUNT_PASSWORD_KEY = "auto_save_account_password";
	public final static String VCARD_INITIATED = "_vcard_initiated";
	public final static String REGISTRATION_MOBILE_NUM = "registration_mobile_num";
	public final static String REGISTRATION_MAIL_ADDRESS = "registration_mail_box";
	public final static String REGISTRATION_SEX = "registration_sex";
	public final static String REGISTRATION_BIRTHDAY = "registration_birthday";
	public final static String REGISTRATION_AGE = "registration_age";
	public final static String REGISTRATION_CONSTELLATION = "registration_constellation";
	public final static String REGISTRATION_HEAD_IMAGE_URL = "registration_head";
	public final static String FILTER_SEX = "selected_sex";
	public final static String FILTER_TIME = "selected_age";
	public final static String FILTER_DISTANCE = "selected_distance";
	public final static String FILTER_MESSAGE_SEX = "filter_message_sex";
	public final static String FILTER_MESSAGE_TIME = "filter_message_time";
	public final static String NEW_MESSAGE_NOTIFICATION = "new_message_notification";
	public final static String NEW_MESSAGE_VOICE = "new_message_voice";
	public final static String NEW_MESSAGE_VIBRATE = "new_message_vibrate";
	public final static String IS_PHONE_ADDRESS_BOOK_INITIATED = "is_phone_address_book_initiated";
	public final static String CONVERSATION_DEFAULT_HEAD = "http://zaltetro.com/momo/default_heads/f1.gif";
	public final static String HIDE_MODE = "hide_mode";
	public final static String QUIET_TIME_START = "quiet_time_start";
	public final static String QUIET_TIME_STOP = "quiet_time_stop";
	public final static String REGISTER_TIME = "register_time";
	public final static String QUIET_TIME_START_HOUR = "quiet_time_start_hour";
	public final static String QUIET_TIME_START_MINUTE = "quiet_time_start_minute";
	public final static String QUIET_TIME_STOP_HOUR = "quiet_time_stop_hour";
	public final static String QUIET_TIME_STOP_MINUTE = "quiet_time_stop_minute";
	public final static String LATITUDE = "latitude";
	public final static String LONGTITUDE = "longtitude";
	public final static String IS_DEVICE_PARAMS_UPLOADED = "upload_device_params";
	
	/** 获取版本名 */
	public static final String getVersionName(Context context) {
		// An unknown package gives the empty string rather than null, and getVersion and
		// getVersionCode follow the same rule.
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
	
	/** 获取版本号 */
	public static final String getVersion(Context context, Class activityClass) {
		try {
			// A ComponentName built from a context takes that context's package name, so this
			// looks up the same package as getVersionName whatever class is passed.
			ComponentName comp = new ComponentName(context, activityClass);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			return pinfo.versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** 获取VersionCode */
	public static final String getVersionCode(Context context,
			Class activityClass) {
		try {
			ComponentName comp = new ComponentName(context, activityClass);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			// The int versionCode is turned into text by concatenation, so 12 becomes "12".
			return pinfo.versionCode + "";
		} catch (NameNotFoundException e) {
			return "";
		}
	}


	/**
	 * openLink
	 * 
	 * @param context
	 * @param url
	 */
	public static final void openLink(Context context, String url) {
		// Uri.parse does no validation; startActivity throws ActivityNotFoundException when no app
		// handles the link.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when context is not an Activity, which cannot start an activity without a new
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * getScreenWidth
	 * 
	 * @param context
	 */
	public static int getScreenWidth(Context context) {
		// Size of the default display in pixels, as the display reports it.
		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
	}

	/**
	 * getScreenHeight
	 * 
	 * @param context
	 */
	public static int getScreenHeight(Context context) {
		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
	}

	/**
	 * getScreenDensity 获取屏幕密度
	 * 
	 * @param context
	 */
	public static float getScreenDensity(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			return dm.density;
		} catch (Exception e) {
			// Any failure falls back to 1, the baseline density, so callers scaling by this value
			// keep raw pixel sizes.
			return 1;
		}
	}
	
	
	/**
	 * 日期转换
	 */
	public static String getDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
	}
	
	public static String getVoiceTimestamp() {
		// Same local time as getDate but as 14 digits with no separators, suited to file names;
		// two calls in the same second return the same string.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		return sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
	}
	
	// format
	private static final ThreadLocal parseDateFormatHolder = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
		}
	};
	
	private static final ThreadLocal friendlyDateFormatHolder = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new SimpleDateFormat(
					"yyyy-MM-dd");
		}
	};
	
	/**
	 * Only text in the "yyyy-MM-dd HH:mm:ss" shape parses; a ParseException becomes null, which
	 * callers treat as an unknown time.
	 */
	public static Date toDate(String str) {
		try {
			Date date = ((SimpleDateFormat) parseDateFormatHolder.get())
					.parse(str);
			return date;
		} catch (ParseException pe) {
			return null;
		}
	}

	/*
	 * friendly_time() function gives fuzzy date display
	 */
	public static String friendly_time(String date,Context context) {
		
		Date ptime = KFUtils.toDate(date);
		
		if(ptime == null)
		{
			return "Unknown";
		}
		
		String ftime = "";
		Calendar cal = Calendar.getInstance();

		// 判断是否是同一天
		String curDate = ((SimpleDateFormat) friendlyDateFormatHolder.get())
				.format(cal.getTime());
		String timeDate = ((SimpleDateFormat) friendlyDateFormatHolder.get())
				.format(ptime);
		// Both dates rendered in local "yyyy-MM-dd" and compared as text decide whether the time
		// falls on today.
		if (curDate.equals(timeDate)) {
			// Whole hours elapsed, truncated: sent 09:00, now 11:30, gives 2 and the hours-ago
			// text. Under an hour gives minutes, held to at least 1, so a time 20 seconds ago, or
			// up to an hour ahead of now, still reads as 1 minute.
			int hour = (int) ((cal.getTimeInMillis() - ptime.getTime()) / 3600000);
			if (hour == 0)
				ftime = Math.max((cal.getTimeInMillis() - ptime.getTime())
						/ 60000, 1)
						+ context.getString(KFResUtil.getResofR(context).getString("zaltetro_minuites_ago"));
			else
				ftime = hour + context.getString(KFResUtil.getResofR(context).getString("zaltetro_hours_ago"));
			return ftime;
		}

		// Dividing epoch milliseconds by 86,400,000 counts days from midnight UTC, not local
		// midnight, so this count can disagree with the local date comparison above.
		long lt = ptime.getTime() / 86400000;
		long ct = cal.getTimeInMillis() / 86400000;
		int days = (int) (ct - lt);
		
		// Reached when the local dates differ but both times fall on the same UTC day; formatted
		// like the same-day case.
		if (days == 0) {
			int hour = (int) ((cal.getTimeInMillis() - ptime.getTime()) / 3600000);
			if (hour == 0)
				ftime = Math.max((cal.getTimeInMillis() - ptime.getTime())
						/ 60000, 1)
						+ context.getString(KFResUtil.getResofR(context).getString("zaltetro_minuites_ago"));
			else
				ftime = hour + context.getString(KFResUtil.getResofR(context).getString("zaltetro_hours_ago"));
		} else if (days == 1) {
			ftime = context.getString(KFResUtil.getResofR(context).getString("zaltetro_yestoday"));
		} else if (days == 2) {
			ftime = context.getString(KFResUtil.getResofR(context).getString("zaltetro_the_day_before_yestoday"));
		} else if (days > 2 && days <= 10) {
			ftime = days + context.getString(KFResUtil.getResofR(context).getString("zaltetro_days_ago"));
		} else if (days > 10) {
			ftime = ((SimpleDateFormat) friendlyDateFormatHolder.get())
					.format(ptime);
		}
		return ftime;
	}
	
	/**
	 * ip address conversion
	 */
	public static String ipIntToString(int ip) { 
        return String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }
	
	public static void doVibrate(Context context)
	{
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 400}; // OFF/ON/OFF/ON...
		// Waits 100 ms, vibrates for 400 ms; a repeat index of -1 plays the pattern once.
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * Holds the last toast shown so the next showToast can cancel it; null once cancelled.
	 */
	private static Toast sToast;

	/** Shows the string resource of that name, replacing the toast still on screen. */
	public static void showToast(String resName, Context context) {
		cancelToast();
		sToast = Toast.makeText(context, KFResUtil.getResofR(context).getString(resName), Toast.LENGTH_SHORT);
		sToast.show();
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
	}

	/** A new id for a message, unique on this device. */
	public static String getMessageId() {
		// A random type-4 UUID string of 36 characters.
		return UUID.randomUUID().toString();
	}

	public static String getPictureTimestamp() {
		// Shares the voice format, so a picture and a voice note made in the same second get the
		// same timestamp.
		return getVoiceTimestamp();
	}

	public static boolean isFlyme() {
		// Build.DISPLAY can be null, so it is checked before the case-insensitive substring test.
		return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
	}

	/** The scheme of the links that KFWebBrowserActivity opens inside this app. */
	public static String getUrlScheme(Context context) {
		// The package name makes it differ per host app: com.example.app gets the scheme followed
		// by "://com.example.app".
		return "zaltetro://" + context.getPackageName();
	}

	/** Whether a message's time is shown: when it is more than three minutes after the one before it. */
	public static boolean showTime(String time, String beforeTime) {
		Date date = toDate(time);
		Date beforeDate = toDate(beforeTime);
		// An unparseable time, on either side, always shows the time.
		if (date == null || beforeDate == null) {
			return true;
		}
		// 3 * 60 * 1000 is 180,000 ms and the test is strict: 10:00:00 then 10:03:00 hides the
		// time, 10:03:01 shows it.
		return date.getTime() - beforeDate.getTime() > 3 * 60 * 1000;
	}

	/** The session id of a workgroup with no chat session yet. */
	public static String getDefaultSessionId() {
		return "";
	}
}
