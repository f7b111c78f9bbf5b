/*
 * Drives the agent-join retry loop on joinHandler. Each run logs joinRetryCountdown, resends
 * joinChatSession when the count is a multiple of 3, reposts itself after 1000 ms and then
 * decrements the count. Example: starting at 6, it sends at 6 and 3.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.xmpp.XmppTag;

class KFChatActivity$12 implements Runnable {
    final KFChatActivity activity;

    KFChatActivity$12(KFChatActivity activity) {
        this.activity = activity;
    }

    // Counts down once per second, re-sending the join request every third tick
    @Override
    public void run() {
        if (this.activity.joinRetryCountdown <= 0 || this.activity.joinResponded) {
            // The timeout is posted only when the count is exactly 0 and no response came; a
            // negative count or an answered join just stops the loop.
            if (this.activity.joinRetryCountdown == 0 && !this.activity.joinResponded) {
                this.activity.joinHandler.post(this.activity.joinTimeoutRunnable);
            }
            return;
        }
        KFLog.d(String.valueOf(this.activity.joinRetryCountdown));
        if (this.activity.joinRetryCountdown % 3 == 0) {
            KFAPIs.joinChatSession(this.activity.workgroupPrefix, this.activity.workgroupName, XmppTag.getInstance(this.activity.getApplicationContext()).getNickname(), this.activity);
        }
        this.activity.joinHandler.postDelayed(this.activity.joinRetryRunnable, 1000);
        this.activity.joinRetryCountdown = this.activity.joinRetryCountdown - 1;
    }
}
