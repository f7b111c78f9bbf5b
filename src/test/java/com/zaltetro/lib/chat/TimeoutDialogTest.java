/*
 * Opens a chat with the workgroup nobody, which never answers the join countdown, and advances the
 * main looper's clock. After 29 s no KFTimeOutDialog may be the latest dialog, and after 32 s in
 * all it must be. The 29 s and 3 s steps bracket the 30 s limit from both sides.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** a workgroup that never answers the join countdown ends in KFTimeOutDialog after 30 s. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutDialogTest {

    @Test
    public void noAnswerForThirtySecondsShowsTheTimeoutDialog() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        ChatScreen.open(host, "nobody", 0, null);

        // idleFor runs the main-looper tasks that fall due within the interval, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(ShadowDialog.getLatestDialog() instanceof KFTimeOutDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof KFTimeOutDialog);
    }
}
