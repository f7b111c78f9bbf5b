/*
 * Checks two refusals in a robot chat on c1/sales. A voice recording released after 300 ms must
 * show the too-short toast, and the pick-picture button must show the robot-cannot-send-picture
 * toast. Both permissions, a mounted external storage and its block counts are set first, so the
 * test expects the length toast and not some other refusal.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Rules of jobs 14 and 15: a recording under a second is dropped; the robot takes no pictures. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void shortRecordingsAndRobotPicturesAreRefused() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks in total, with 500 free and 500 available, for the external
        // storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        ChatScreen.signIn(host);
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        KFAPIs.startChat(hostScreen, "c1", "sales", "Robot", null, false, 0, null, null, true, false, null);
        // Unlike ChatScreen.open with the robot on, this builds the screen without pausing the
        // service looper.
        KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class, shadowOf(hostScreen).getNextStartedActivity()).setup().get();

        View record = ChatScreen.view(chat, "zaltetro_inputbar_recordvoicebtn");
        long now = SystemClock.uptimeMillis();
        // DOWN at now and UP at now+300 make a 300 ms press, under the one-second limit in this
        // file's rule.
        chat.onTouch(record, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        chat.onTouch(record, MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(chat.getString(KFResUtil.getResofR(chat).getString("zaltetro_record_voice_too_short")), ShadowToast.getTextOfLatestToast());

        ChatScreen.view(chat, "zaltetro_plus_pick_picture_btn").performClick();
        assertEquals(chat.getString(KFResUtil.getResofR(chat).getString("zaltetro_robot_cannot_send_picture")), ShadowToast.getTextOfLatestToast());
    }
}
