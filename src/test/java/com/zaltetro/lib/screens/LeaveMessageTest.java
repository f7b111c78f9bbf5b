/*
 * Drives the leave-message form against a signed-in visitor. First, a mobile number the form
 * rejects shows the format toast and keeps the screen open. Next, an accepted number with the
 * telephone reply choice closes the screen with ismessageleaved set, and the message appears in
 * the server's left_messages data with reply type 1. Last, the direct KFAPIs.leaveMessage call
 * skips the form and stores reply type 2. stored reads those entries through Screens.record.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** the form refuses a wrong mobile number, sends a good one with the reply type, reports ismessageleaved; leaveMessage sends directly. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageTest {

    @Test
    public void formAndDirectCallReachTheWorkgroup() throws Exception {
        final Host host = new Host(Screens.CONNECTION_CHANGED);
        Screens.signIn(host);
        Activity hostScreen = Screens.hostScreen();
        // startLeaveMessage only records a start request on the host screen; the form activity is
        // built by the test from that recorded intent.
        KFAPIs.startLeaveMessage(hostScreen, "c1", "sales");
        KFLeaveMessageActivity form = Robolectric.buildActivity(KFLeaveMessageActivity.class, Screens.started(hostScreen)).setup().get();

        // A random suffix makes the content unique, so the lookup in the data files finds this
        // run's message and not an older one.
        final String text = "call me " + UUID.randomUUID();
        ((EditText) Screens.view(form, "zaltetro_leavemsg_mobile_value")).setText("15412345678");
        ((EditText) Screens.view(form, "zaltetro_leavemsg_content_value")).setText(text);
        // 15412345678 starts with 154, which MobileNumberRuleTest shows isMobileNO rejects, so
        // submit must stop at the toast.
        Screens.view(form, "zaltetro_leavemsg_submit_btn").performClick();
        assertEquals(Screens.string(form, "zaltetro_mobileformat_wrong"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) Screens.view(form, "zaltetro_leavemsg_mobile_value")).setText("13812345678");
        Screens.view(form, "zaltetro_leavemsg_reply_type_telephone").performClick();
        Screens.view(form, "zaltetro_leavemsg_submit_btn").performClick();
        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("ismessageleaved", false));
        // Storing on the server happens after the screen closes, so until polls stored for up to
        // 10000 ms.
        host.until("the message at the workgroup", 10000, () -> stored(text, "13812345678", "1"));

        final String direct = "no reply " + UUID.randomUUID();
        KFAPIs.leaveMessage(host.app, "c1", "sales", "18612345678", direct, "2");
        host.until("the direct message at the workgroup", 10000, () -> stored(direct, "18612345678", "2"));
    }

    /** Whether the stand-in stored this content with this mobile and reply type. */
    static boolean stored(String content, String mobile, String reply) throws Exception {
        // record returns "" when no file holds the content, so both checks then fail and the poll
        // keeps waiting.
        String record = Screens.record("left_messages", content);
        // Both fields must sit in the same entry that holds the content, written in the server's
        // key syntax, e.g. ["reply"] = "1".
        return record.contains("[\"mobile\"] = \"" + mobile + "\"") && record.contains("[\"reply\"] = \"" + reply + "\"");
    }
}
