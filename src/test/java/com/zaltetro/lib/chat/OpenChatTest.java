/*
 * Checks what opening a chat does to stored history. Two rows for c1_sales and one for c1_support
 * are added with the same flags. startChat on c1/sales must show the title Sales desk with the two
 * rows first, leaving sales with no unread rows while support keeps one. feedBack on c1/support
 * must then show its row, clear its unread count and end with a no-agent answer row.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** startChat (and feedBack) open the screen with its title, mark the workgroup's rows read and show its history. */
@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {

    @Test
    public void startChatShowsTheTitleAndTheHistoryAndMarksItRead() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        KFMessageHelper helper = KFMessageHelper.getMessageHelper(host.app);
        // Two of the three rows belong to c1_sales; the counts asserted below are 0 for sales once
        // its screen is open, and 1 for support before feedBack opens it.
        helper.addMessage("s1", "c1_sales", "agent1", "welcome back", 0, 0, 2, "0");
        helper.addMessage("s1", "c1_sales", "agent1", "how can I help?", 0, 0, 2, "0");
        helper.addMessage("s2", "c1_support", "agent9", "another desk", 0, 0, 2, "0");

        KFChatActivity chat = ChatScreen.open(host, 10).get();

        TextView title = (TextView) chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_titlebar_title_textview"));
        assertEquals("Sales desk", title.getText().toString());
        assertEquals(Arrays.asList("welcome back", "how can I help?"), ChatScreen.rows(chat).subList(0, 2));
        assertEquals(0, KFAPIs.getUnreadMessageCount("c1", "sales", host.app));
        assertEquals(1, KFAPIs.getUnreadMessageCount("c1", "support", host.app));

        // feedBack opens the screen on c1/support: its history, read, and the workgroup's answer
        Activity hostScreen = ChatScreen.hostScreen();
        KFAPIs.feedBack(hostScreen, "c1", "support", "Feedback", false, 10, null, null);
        final KFChatActivity feedback = ChatScreen.started(hostScreen, false).get();
        assertEquals("another desk", ChatScreen.rows(feedback).get(0));
        assertEquals(0, KFAPIs.getUnreadMessageCount("c1", "support", host.app));
        host.until("the workgroup's no-agent answer", 30000, () -> ChatScreen.rows(feedback)
                .get(ChatScreen.rows(feedback).size() - 1).startsWith("robot_message:Robot no agent available"));
    }
}
