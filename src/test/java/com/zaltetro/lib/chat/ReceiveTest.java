/*
 * Checks two paths of an agent's message. With the chat open, the text must appear as a row. After
 * the activity is destroyed, the list's media player must reach END, and a second message must
 * produce a notification instead. Quiet hours from 0:00 to 23:59 make that notification use only
 * DEFAULT_LIGHTS, while the message still counts as unread and is the newest stored row of
 * c1_sales.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** an agent's message is stored and shown; with the screen closed it is notified instead, quietly in quiet hours. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    @Test
    public void agentMessagesAreShownOrNotified() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            ActivityController<KFChatActivity> controller = ChatScreen.open(host, 0);
            final KFChatActivity chat = controller.get();
            ChatScreen.untilAgentJoined(host, chat);

            agent.say("Hi, I am here");
            host.until("the reply on the screen", 10000, () -> ChatScreen.rows(chat).contains("Hi, I am here"));

            // closing the screen releases the voice player of its list
            MediaPlayer player = ReflectionHelpers.getField(chat.m_messageRecordsAdapter, "m_mediaPlayer");
            controller.pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            // quiet hours all day long: the notification only blinks
            KFSettingsManager settings = KFSettingsManager.getSettingsManager(host.app);
            // A window from 0:00 to 23:59 covers almost the whole day, so the quiet setting
            // applies whatever the clock reads when the test runs.
            settings.saveSetting("quiet_time_start_hour", 0);
            settings.saveSetting("quiet_time_start_minute", 0);
            settings.saveSetting("quiet_time_stop_hour", 23);
            settings.saveSetting("quiet_time_stop_minute", 59);
            agent.say("Still there?");
            final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification comes only after the message arrives over the network, hence the
            // polling wait.
            host.until("a notification", 10000, () -> shadowOf(notifications).size() > 0);
            assertEquals(Notification.DEFAULT_LIGHTS, shadowOf(notifications).getAllNotifications().get(0).defaults);
            // Exactly one message is unread for conversation c1 and workgroup sales after the
            // screen was closed.
            assertEquals(1, KFAPIs.getUnreadMessageCount("c1", "sales", host.app));
            // The last of up to 10 stored rows of c1_sales, read from offset 0, must hold the
            // second message.
            assertEquals("Still there?", KFMessageHelper.getMessages("c1_sales", 0, 10).get(KFMessageHelper.getMessages("c1_sales", 0, 10).size() - 1).getContent());
        } finally {
            agent.leave();
        }
    }
}
