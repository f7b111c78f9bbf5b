/*
 * Implements Smack's workgroup QueueListener with callbacks that only log, keeping no state, so
 * queue position and remaining wait seconds appear only in the debug log under the SDK tag.
 */
package com.zaltetro.lib.xmpp;

import com.zaltetro.lib.utils.KFLog;

import org.jivesoftware.smackx.workgroup.user.QueueListener;

/**
 * Follows the visitor's place in a workgroup queue (XmppWorkgroup.joinQueue): logs each change.
 */
public class QueueStatusListener implements QueueListener {

    public void joinedQueue() {
        KFLog.d("joined queue");
    }

    public void departedQueue() {
        KFLog.d("departed queue");
    }

    public void queuePositionUpdated(int currentPosition) {
        KFLog.d("queue position: " + currentPosition);
    }

    public void queueWaitTimeUpdated(int secondsRemaining) {
        KFLog.d("queue wait time: " + secondsRemaining);
    }
}
