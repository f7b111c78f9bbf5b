package com.zaltetro.lib.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.im.Im;
import com.zaltetro.lib.ui.activity.KFQChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 31: leaving the queue chat while still queued (the back key) departs the queue: the next visitor takes the place. */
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

            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            assertTrue(screen.isFinishing());
            assertEquals(place, QueueChatTest.positionOfNextInQueue(host));
        } finally {
            QueueChatTest.departQueue(name);
        }
    }
}
