/*
 * Records a voice message with the hold-to-record button and checks its upload. The test grants
 * recording and storage permissions, mounts external storage with free blocks and presses the
 * button. It writes bytes into the recorder's output file, holds 2.1 s, releases, and waits for
 * the agent to receive an upload URL. The newest stored row must carry length 2 and a path ending
 * in _2.amr, and the same path must appear in the activity's list and exist on disk.
 */
package com.zaltetro.lib.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** holding the record button records, and the uploaded voice URL reaches the agent. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Test
    public void aTwoSecondRecordingIsUploadedAndSent() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // the device has a mounted SD card with free space
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Registers 1000 blocks, with 500 free and 500 available, for the storage directory,
            // so a free-space check before recording sees room.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, chat);

            View record = ChatScreen.view(chat, "zaltetro_inputbar_recordvoicebtn");
            long now = SystemClock.uptimeMillis();
            // Touch-down on the record button starts recording through KFRecorderService, whose
            // static s_recorder is read next.
            chat.onTouch(record, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // the host's microphone: what it records lands in the file the recorder was given
            MediaRecorder microphone = ReflectionHelpers.getStaticField(KFRecorderService.class, "s_recorder");
            // The shadow recorder writes no audio, so the test puts a few bytes at the recorder's
            // output path to give the upload a file.
            Files.write(Paths.get(shadowOf(microphone).getOutputPath()), "#!AMR\n voice".getBytes("UTF-8"));
            // The real wait plus an up-event timed 2100 ms after the down give a recording the
            // assertions expect to read as 2 seconds.
            Thread.sleep(2100);
            chat.onTouch(record, MotionEvent.obtain(now, now + 2100, MotionEvent.ACTION_UP, 5, 5, 0));

            // The wait is 15 s, longer than elsewhere, because it covers the upload before the URL
            // is sent.
            host.until("the voice URL at the agent", 15000, () -> agent.heardStart("http://upload.support-desk.example/files/"));
            List<KFChatEntity> rows = KFMessageHelper.getMessages("c1_sales", 0, 10);
            KFChatEntity voice = rows.get(rows.size() - 1);
            org.junit.Assert.assertEquals("2", voice.getVoicelength());
            // The stored content is a local file path whose name ends with the length in seconds,
            // e.g. _2.amr.
            org.junit.Assert.assertTrue(voice.getContent().endsWith("_2.amr"));
            // the row just sent plays the file that was uploaded, named once with its length
            List<KFChatEntity> shown = ReflectionHelpers.getField(chat, "m_messageRecordsArray");
            org.junit.Assert.assertEquals(voice.getContent(), shown.get(shown.size() - 1).getContent());
            org.junit.Assert.assertTrue(new java.io.File(voice.getContent()).exists());
        } finally {
            agent.leave();
        }
    }
}
