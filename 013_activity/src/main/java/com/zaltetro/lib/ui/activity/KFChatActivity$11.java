/*
 * Resets the activity's voice player whenever this receiver gets a broadcast, whatever its action
 * or extras.
 */
package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class KFChatActivity$11 extends BroadcastReceiver {
    final KFChatActivity activity;

    KFChatActivity$11(KFChatActivity activity) {
        super();
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        this.activity.voicePlayer.reset();
    }
}
