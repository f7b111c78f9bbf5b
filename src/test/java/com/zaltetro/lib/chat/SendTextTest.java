/*
 * Sends typed text plus the first emoji and checks that the agent hears the emoji as its bracketed
 * code. It then waits until the newest stored row of c1_sales has send status 2, the value the
 * test treats as acked. After the activity is paused, stopped, restarted and resumed, a second
 * message must still reach status 2 in the on-screen list's adapter.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** typed text with an emoji reaches the agent as its [name] code, and the workgroup's ack marks it sent. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    @Test
    public void textAndEmojiReachTheAgentAndAreAcked() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        final Agent agent = new Agent("agent1", "agent1-pass");
        try {
            ChatScreen.signIn(host);
            ActivityController<KFChatActivity> controller = ChatScreen.open(host, 0);
            final KFChatActivity chat = controller.get();
            ChatScreen.untilAgentJoined(host, chat);

            ((EditText) ChatScreen.view(chat, "zaltetro_inputbar_edittext")).setText("hello ");
            // Calling onItemClick directly with position 0 picks the first emoji cell without
            // touching the grid view.
            chat.onItemClick(null, null, 0, 0);   // the first cell of the first emoji page: zaltetro_f001
            // With text in the field, this plus button is what sends the message in this flow.
            ChatScreen.view(chat, "zaltetro_inputbar_plus").performClick();

            host.until("the text at the agent", 10000, () -> agent.heard("hello [微笑]"));
            // The ack arrives from the workgroup some time after sending, so status 2 is polled on
            // the newest stored row.
            host.until("the ack", 10000, () -> {
                List<KFChatEntity> rows = KFMessageHelper.getMessages("c1_sales", 0, 10);
                return rows.get(rows.size() - 1).getSendstatus() == 2;
            });
            List<KFChatEntity> rows = KFMessageHelper.getMessages("c1_sales", 0, 10);
            assertEquals("hello [微笑]", rows.get(rows.size() - 1).getContent());
            // The screen's last row must show the same text as storage.
            assertEquals("hello [微笑]", ChatScreen.rows(chat).get(ChatScreen.rows(chat).size() - 1));

            // back from another screen, the chat still hears the acks
            controller.pause().stop().restart().resume();
            ChatScreen.say(chat, "still here");
            final ListView list = ((KFPullToRefreshListView) ChatScreen.view(chat, "zaltetro_message_content_listview")).getRefreshableView();
            // This reads the live adapter rather than storage, so it fails if the restarted screen
            // no longer updates its rows from acks.
            host.until("the ack on the screen", 10000, () ->
                    ((KFChatEntity) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getSendstatus() == 2);
        } finally {
            agent.leave();
        }
    }
}
