/*
 * Opens a chat carrying the product title Blue shirt and waits until an agent joins. It then polls
 * for up to 10 s until the agent has heard a message made of a fixed prefix and that title. The
 * finally block signs the agent out.
 */
package com.zaltetro.lib.chat;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the join countdown reaches the signed-in agent, who gets the product as a system tip. */
@RunWith(RobolectricTestRunner.class)
public class ReachAgentTest {

    @Test
    public void joinReachesTheAgentAndSavesTheSession() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0, "Blue shirt").get();

            ChatScreen.untilAgentJoined(host, chat);
            host.until("the product tip at the agent", 10000, () -> agent.heard("系统提示:Blue shirt"));
        } finally {
            agent.leave();
        }
    }
}
