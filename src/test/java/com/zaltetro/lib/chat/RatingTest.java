/*
 * Drives the rating dialog of a chat that an agent has joined. A two-star choice with an empty
 * comment is refused with a toast and the dialog stays open. Cancelling lets the rate button
 * reopen the dialog, and two stars with a comment are submitted. Success is read from the server's
 * data directory by stored, which scans files whose path contains ratings for the comment text.
 * Afterwards the rate button only answers with the already-rated toast.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

/** the plus panel's rate button; two stars need a comment; the rating reaches the workgroup once. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Test
    public void lowRatingNeedsACommentAndIsStoredOnce() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        // The agent signs in before the chat opens so that untilAgentJoined can succeed, and the
        // finally block signs it out even when an assertion fails.
        Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, chat);

            ChatScreen.view(chat, "zaltetro_plus_rate_btn").performClick();
            Dialog rate = ShadowDialog.getLatestDialog();
            long now = SystemClock.uptimeMillis();
            // The star is chosen by dispatching a raw ACTION_DOWN touch at (1,1) rather than by
            // performClick.
            rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_ratebtn_2"))
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_rate_comment_submit")).performClick();
            // Two stars with an empty comment must leave the dialog showing and raise the
            // rate-reason toast.
            assertTrue(rate.isShowing());
            assertEquals(chat.getString(KFResUtil.getResofR(chat).getString("zaltetro_rate_reason")), ShadowToast.getTextOfLatestToast());

            // giving up there leaves the chat unrated: the button opens the dialog again
            rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_rate_comment_cancel")).performClick();
            ChatScreen.view(chat, "zaltetro_plus_rate_btn").performClick();
            // rate is fetched again so that the following calls act on the dialog the second tap
            // showed.
            rate = ShadowDialog.getLatestDialog();
            assertTrue(rate.isShowing());
            rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_ratebtn_2"))
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

            ((EditText) rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_rate_comment_textedit"))).setText("slow reply");
            rate.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_rate_comment_submit")).performClick();
            // The rating travels over the network, so this polls up to 10 s for the comment to
            // show up in the server's stored files.
            host.until("the rating at the workgroup", 10000, () -> stored("slow reply"));

            ChatScreen.view(chat, "zaltetro_plus_rate_btn").performClick();
            assertEquals(chat.getString(KFResUtil.getResofR(chat).getString("zaltetro_already_rated")), ShadowToast.getTextOfLatestToast());
        } finally {
            agent.leave();
        }
    }

    /** Whether the stand-in stored a rating with this text. */
    static boolean stored(String text) throws Exception {
        // Walks every file under prosody-data and keeps regular files whose path contains ratings,
        // reading each as UTF-8. It returns true at the first file holding the text, such as slow
        // reply. A file that fails to read counts as no match instead of failing the poll. The
        // try-with-resources closes the walk stream.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(Host.DATA, "prosody-data").toPath())) {
            return files.filter(p -> p.toString().contains("ratings") && p.toFile().isFile())
                    .anyMatch(p -> { try { return new String(Files.readAllBytes(p), "UTF-8").contains(text); } catch (Exception e) { return false; } });
        }
    }
}
