package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFTools;

public class KFBootReceiver extends BroadcastReceiver {
	public void onReceive(final Context context, Intent intent) {
		
		// A missing "startOnBoot" preference counts as true, so the connect runs unless it was
		// switched off.
		boolean startsOnBoot = context.getSharedPreferences(KFTools.APP_NAME,Context.MODE_PRIVATE).getBoolean("startOnBoot", true);
		
		if (startsOnBoot) {
			// A service intent must name its service (Android 5 and later refuse implicit ones).
			context.startService(new Intent("com.zaltetro.lib.action.CONNECT", null, context, KFMainService.class));
		}
		
	}
}
