/*
 * Answers each broadcast it receives with a visitor login and ignores whatever the intent carries.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltetro.lib.interfaces.KFInterfaces;

public class KFPublicIntentReceiver extends BroadcastReceiver {

	private static KFPublicIntentReceiver instance;
	private static IntentFilter intentFilter = new IntentFilter();
	private static Context appContext;

	// add Intent action filters here
	static {
		    // The filter lists the single SEND action.
		    intentFilter.addAction("com.zaltetro.lib.action.SEND");
	}

	/**
	 * The platform needs this public no-argument constructor to create the receiver.
	 */
	public KFPublicIntentReceiver() {

	}

	private KFPublicIntentReceiver(Context context)
	{
		appContext = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The first broadcast creates the one private instance and keeps that broadcast's context
		// in appContext, and later broadcasts leave both unchanged.
		if (instance == null) {
			instance = new KFPublicIntentReceiver(context);
		}
		
		KFInterfaces.visitorLogin(context);
	}
}
