/*
 * Checks the picture path from the gallery to the agent. After agent1 takes the c1/sales chat, a
 * 40x30 JPEG is written to the app cache and the pick-picture button is pressed. The gallery
 * request is answered with that file's Uri, and the test waits up to 15 seconds for the agent to
 * get an img tag pointing at the upload host's files path.
 */
package com.zaltetro.lib.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** a picture picked from the gallery is compressed, uploaded, and its <img> reaches the agent. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    @Test
    public void aPickedPictureIsUploadedAndSent() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, chat);
            File picture = new File(host.app.getCacheDir(), "photo.jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            ChatScreen.view(chat, "zaltetro_plus_pick_picture_btn").performClick();
            // the gallery returns the picked picture
            Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
            shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

            host.until("the picture at the agent", 15000, () -> agent.heardStart("<img src=\"http://upload.support-desk.example/files/"));
        } finally {
            agent.leave();
        }
    }
}
