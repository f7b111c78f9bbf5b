/*
 * Checks that an agent's /preknow command gets back the visitor's unsent input-box text: after
 * agent1 takes the c1/sales chat, the test types a draft without sending it and waits for the
 * agent to receive a typing notice.
 */
package com.zaltetro.lib.chat;

import android.widget.EditText;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** when the agent asks for a preview, the screen answers with the draft in its input box. */
@RunWith(RobolectricTestRunner.class)
public class DraftPreviewTest {

    @Test
    public void theAgentSeesTheDraft() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            KFChatActivity chat = ChatScreen.open(host, 0).get();
            ChatScreen.untilAgentJoined(host, chat);

            ((EditText) ChatScreen.view(chat, "zaltetro_inputbar_edittext")).setText("I want a refund ");
            agent.say("/preknow");

            // The expected text lacks the draft's trailing space, so the test expects the draft to
            // be trimmed before it reaches the agent.
            host.until("the draft at the agent", 10000, () -> agent.heard("Visitor is typing: I want a refund"));
        } finally {
            agent.leave();
        }
    }
}
