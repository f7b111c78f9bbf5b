/*
 * Handles an MMS broadcast by writing one debug log line; the message content is never read.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KFMmsReceiver extends BroadcastReceiver {
	public void onReceive(final Context context, Intent intent) {
		
		Log.d("zaltetro", "New MMS");
		
	}
}
