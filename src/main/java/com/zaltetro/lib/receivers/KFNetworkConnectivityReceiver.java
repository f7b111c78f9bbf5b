/*
 * Turns system connectivity broadcasts into a NETWORK_STATUS_CHANGED Intent for KFMainService,
 * sent with startService, but only when there is an active network and the service reports itself
 * running. It remembers the last network type name, so the Intent can say whether the network kind
 * switched, along with connected and connecting flags.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFLog;

public class KFNetworkConnectivityReceiver extends BroadcastReceiver{

	/**
	 * Static, so it is shared by every instance and kept between broadcasts. Because it starts as
	 * null, the first forwarded broadcast always reports networkChanged true.
	 */
	private static String lastNetworkType = null;
			
	@Override
	public void onReceive(Context context, Intent intent) {
	
		ConnectivityManager connectivityManager = 
										(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		if (connectivityManager == null) {
			KFLog.d("NetworkConnectivityReceiver: Connectivity Manager" +
						" is null!");
			return;
		}

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network, or while the service is not running, nothing is forwarded at
		// all, so a full loss of connectivity never reaches the service from here.
		if ((activeNetInfo != null) && (KFMainService.IsRunning)) {

			String name = activeNetInfo.getTypeName();
			boolean networkChanged = false;
			boolean connectedOrConnecting = activeNetInfo.isConnectedOrConnecting();
			boolean connected = activeNetInfo.isConnected();

			/**
			 * 记录上一次的网络类型
			 */
			if (!name.equals(lastNetworkType)) {
				lastNetworkType = name;
				networkChanged = true;
			}
			
			KFLog.d("NetworkConnectivityReceiver: com.zaltetro.lib.action.NETWORK_STATUS_CHANGED name="
					+ activeNetInfo.getTypeName() + " changed=" + networkChanged + 
							" connected=" + connected + " connectedOrConnecting=" + connectedOrConnecting);
			
			Intent keFuIntent  = new Intent("com.zaltetro.lib.action.NETWORK_STATUS_CHANGED");  
			keFuIntent.putExtra("networkChanged", networkChanged); 
			keFuIntent.putExtra("connectedOrConnecting", connectedOrConnecting);
			keFuIntent.putExtra("connected", connected);  
			keFuIntent.setClass(context, KFMainService.class);  
			context.startService(keFuIntent);			
		}
	}
}
