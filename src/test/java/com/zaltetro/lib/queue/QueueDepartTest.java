/*
 * Checks that leaving KFQChatActivity by the back key while still queued for c1_sales departs the
 * queue. The visitor joins through QueueChatTest.openQueue and records its place. After the screen
 * closes, a second account joins and must receive that same place, which it can only get if the
 * visitor left. The finally block departs the visitor again over its own connection, leaving the
 * shared queue as it was even on failure.
 */
package com.zaltetro.lib.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.im.Im;
import com.zaltetro.lib.im.Peer;
import com.zaltetro.lib.ui.activity.KFQChatActivity;

import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.workgroup.user.QueueListener;
import org.jivesoftware.smackx.workgroup.user.Workgroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * leaving the queue chat while still queued (the back key) departs the queue: the next
 * visitor takes the place.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueDepartTest {

    @Test
    public void leavingWhileQueuedDepartsTheQueue() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        final Host host = new Host(Im.CONNECTION_CHANGED, QueueChatTest.QUEUE_STATUS);
        final String name = Im.signIn(host);
        try {
            KFQChatActivity screen = QueueChatTest.openQueue(host);
            int place = Integer.parseInt(host.heard(QueueChatTest.QUEUE_STATUS).get(0).getStringExtra("position"));

            // The back key asks before leaving: the positive button confirms, and the pump runs
            // the work it posts.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            assertTrue(screen.isFinishing());
            // For example, a visitor placed 3rd who leaves has two ahead of it, so the newcomer
            // also becomes 3rd.
            assertEquals(place, positionOfNextInQueue(host));
        } finally {
            QueueChatTest.departQueue(name);
        }
    }

    /** The place that a new visitor gets in c1_sales's queue (the visitor departs again). */
    static int positionOfNextInQueue(Host host) throws Exception {
        final Peer next = new Peer();
        // Set from the listener's thread and read by the polling test thread.
        final AtomicInteger position = new AtomicInteger();
        Workgroup workgroup = new Workgroup("c1_sales@workgroup." + Peer.DOMAIN, next.connection);
        workgroup.addQueueListener(new QueueListener() {
            public void joinedQueue() { }
            public void departedQueue() { }
            public void queuePositionUpdated(int currentPosition) { position.set(currentPosition); }
            public void queueWaitTimeUpdated(int secondsRemaining) { }
        });
        workgroup.joinQueue(new Form(Form.TYPE_SUBMIT));
        // 0 is the starting value, so any positive number means a position update arrived.
        host.until("the next visitor's place", 30000, () -> position.get() > 0);
        // The newcomer departs and disconnects so it does not keep a place in the queue.
        workgroup.departQueue();
        next.connection.disconnect();
        return position.get();
    }
}
