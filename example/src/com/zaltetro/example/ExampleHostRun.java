/*
 * A Robolectric run that drives the example host and prints what it reaches instead of asserting
 * on content. It waits up to a minute for connectionState 3 and takes the activity the host
 * started next. It builds that activity as a KFChatActivity from the same intent, waits up to ten
 * seconds for chat rows, then prints the title and each row.
 */
package com.zaltetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the example host under Robolectric against the stand-ins and prints what it reached. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        final ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        try {
            // The finally block prints the state that was reached even when this wait fails, so a
            // stalled login still shows how far it got.
            host.until("the connected state (3)", 60000, () -> activity.connectionState == 3);
        } finally {
            System.out.println("example host: connection state " + activity.connectionState);
        }
        // This is the first activity the host started, expected to be the chat that the receiver
        // opened with startChat on state 3.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("example host: opened " + intent.getComponent().getClassName());
        final KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class, intent).setup().get();
        // the chat screen asks the workgroup for an agent; give it a few seconds
        try {
            // A timeout surfaces as an AssertionError, and catching it lets a silent workgroup
            // simply leave the list empty, so the row loop below prints nothing.
            host.until("an answer from the workgroup", 10000, () -> chatList(chat).getAdapter().getCount() > 0);
        } catch (AssertionError noAnswerYet) {
            // an empty chat is shown as it is
        }
        TextView title = (TextView) chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_titlebar_title_textview"));
        System.out.println("example host: chat screen \"" + title.getText() + "\"");
        ListView list = chatList(chat);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("example host:   row: " + ((KFChatEntity) list.getAdapter().getItem(i)).getContent());
        }
    }

    /**
     * Looks the list up by resource name and unwraps the pull-to-refresh wrapper to the ListView
     * whose adapter holds the KFChatEntity rows.
     */
    private static ListView chatList(KFChatActivity chat) {
        return ((KFPullToRefreshListView) chat.findViewById(
                KFResUtil.getResofR(chat).getId("zaltetro_message_content_listview"))).getRefreshableView();
    }
}
