package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * Alarm receiver to alarm for reconnect to KeFu XMPP server!
 */
public class KFAlarmReceiver extends BroadcastReceiver  {
    public static final String ACTION_LOGIN_ALARM = "com.zaltetro.lib.action.LOGIN_ALARM";
    
    @Override
    public void onReceive(Context context, Intent intent) {
		KFAPIs.visitorLogin(context);
    }
}
