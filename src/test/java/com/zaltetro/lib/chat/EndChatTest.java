/*
 * Ends chats from both sides. First the visitor closes a c1/sales session with two back presses:
 * the first press must leave the screen open, and the second must finish it. The second press must
 * also reset the stored agent name to "visitor" and send the workgroup a close-chat-session
 * message. Then a reopened session is closed by the agent's /close, which must leave a system row
 * as the list's last entry.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** two back presses close the session at the workgroup; a session the agent closes adds a system row. */
@RunWith(RobolectricTestRunner.class)
public class EndChatTest {

    @Test
    public void backTwiceClosesAndAnAgentCloseIsShown() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, chat);
            agent.say("Hello");
            // When the agent's Hello arrives, the stored agent name stops being "visitor", so the
            // assertion after the second back press can see it reset.
            host.until("the agent's reply", 10000, () -> !"visitor".equals(
                    KFSettingsManager.getSettingsManager(host.app).getAgentname("c1_sales")));

            chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(chat.isFinishing());
            chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(chat.isFinishing());
            assertEquals("visitor", KFSettingsManager.getSettingsManager(host.app).getAgentname("c1_sales"));
            host.until("the close at the workgroup", 10000, () -> agent.heardStart("close-chat-session:"));

            // Reopens the same workgroup, and an agent must take this new session before /close
            // can end it.
            final KFChatActivity again = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, again);
            agent.say("/close");
            host.until("the close row", 10000, () -> !ChatScreen.rows(again).isEmpty()
                    && ChatScreen.rows(again).get(ChatScreen.rows(again).size() - 1).startsWith("robot_message:Close session"));
        } finally {
            agent.leave();
        }
    }
}
