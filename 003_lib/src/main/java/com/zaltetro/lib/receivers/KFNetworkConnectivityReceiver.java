/*
 * Reacts to connectivity broadcasts by passing the active network's state to KFMainService and
 * then starting a visitor login. Nothing happens when there is no active network or
 * KFMainService.IsRunning is false. The static lastNetworkTypeName lasts across broadcasts within
 * the process, so networkChanged is true only when the network type name differs from the one seen
 * last.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

public class KFNetworkConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Starts as null, so the first broadcast that has an active network always counts as a change;
	 * for example "WIFI" then "WIFI" gives false, and then "MOBILE" gives true.
	 */
	private static String lastNetworkTypeName = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		context.getSharedPreferences(KFTools.APP_NAME, Context.MODE_PRIVATE);

		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conn == null) {
			KFLog.d("NetworkConnectivityReceiver: Connectivity Manager is null!");
			return;
		}

		// getActiveNetworkInfo returns null when no network is active, which skips both blocks
		// below.
		NetworkInfo mNetworkInfo = conn.getActiveNetworkInfo();

		if (mNetworkInfo != null && KFMainService.IsRunning) {

			String networkTypeName = mNetworkInfo.getTypeName();

			boolean networkChanged = false;
			// Both flags are sent so the service can tell a connection still being set up
			// (connectedOrConnecting true, connected false) from one that is up.
			boolean connectedOrConnecting = mNetworkInfo.isConnectedOrConnecting();
			boolean connected = mNetworkInfo.isConnected();

			if (!networkTypeName.equals(lastNetworkTypeName)) {

				lastNetworkTypeName = networkTypeName;
				networkChanged = true;
			}

			Intent mServiceIntent = new Intent(context, KFMainService.class);
			mServiceIntent.setAction(
					"com.zaltetro.lib.action.NETWORK_STATUS_CHANGED");
			mServiceIntent.putExtra("networkChanged", networkChanged);
			mServiceIntent.putExtra("connectedOrConnecting",
					connectedOrConnecting);
			mServiceIntent.putExtra("connected", connected);
			context.startService(mServiceIntent);
		}
		
		// Runs only while an active network exists and the service is running, so such a
		// connectivity change leads to a visitor login.
		if (mNetworkInfo != null && KFMainService.IsRunning) {
			KFInterfaces.visitorLogin(context);
		}
	}
}
