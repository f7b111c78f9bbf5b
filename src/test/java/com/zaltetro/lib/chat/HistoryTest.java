package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** pulling loads the older page, a long press deletes a row, clearMessageRecords empties the workgroup. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void pullLongPressAndClear() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        KFMessageHelper helper = KFMessageHelper.getMessageHelper(host.app);
        for (int i = 1; i <= 8; i++) {
            helper.addMessage("s1", "c1_sales", "agent1", "line " + i, 0, 1, 2, "0");
        }

        final KFChatActivity chat = ChatScreen.open(host, 5).get();
        assertTrue(ChatScreen.rows(chat).contains("line 4"));
        assertFalse(ChatScreen.rows(chat).contains("line 3"));

        KFPullToRefreshListView pull = (KFPullToRefreshListView) ChatScreen.view(chat, "zaltetro_message_content_listview");
        pull.getRefreshableView().setSelection(0);   // scrolled up to the oldest row shown
        host.pump();
        long now = SystemClock.uptimeMillis();
        pull.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves from y 40 to y 400 in steps of 30 (40, 70, …, 400), each stamped now+y, so the
        // drag runs downward over 400 ms before the UP at now+500.
        for (int y = 40; y <= 400; y += 30) {
            pull.onTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.onTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        host.until("the older page", 10000, () -> ChatScreen.rows(chat).contains("line 1"));

        ListView list = pull.getRefreshableView();
        int index = ChatScreen.rows(chat).indexOf("line 2");
        View row = list.getAdapter().getView(index, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, index, index);
        ShadowDialog.getLatestDialog().findViewById(
                com.zaltetro.lib.utils.KFResUtil.getResofR(chat).getId("zaltetro_dialog_delete")).performClick();
        assertFalse(ChatScreen.rows(chat).contains("line 2"));
        for (com.zaltetro.lib.ui.entity.KFChatEntity stored : KFMessageHelper.getMessages("c1_sales", 0, 20)) {
            assertFalse("line 2".equals(stored.getContent()));
        }

        KFAPIs.clearMessageRecords("c1", "sales", host.app);
        assertEquals(0, KFMessageHelper.getMessages("c1_sales", 0, 20).size());
    }
}
