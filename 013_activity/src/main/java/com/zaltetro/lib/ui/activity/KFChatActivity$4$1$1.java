/*
 * Loads the next page of messages, using the current list size as the offset and pageSize as the
 * count. For example, 20 shown with pageSize 10 requests offset 20, count 10. The results are
 * appended and re-sorted, the adapter is refreshed, and the pull-to-refresh state is always
 * completed, even when no rows come back.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

class KFChatActivity$4$1$1 implements Runnable {
    final KFChatActivity$4$1 parent;

    KFChatActivity$4$1$1(KFChatActivity$4$1 outer) {
        this.parent = outer;
    }

    @Override
    public void run() {
        int index = this.parent.parent.activity.chatMessages.size();
        ArrayList<KFChatEntity> chatListMessages = KFMessageHelper.getMessages(this.parent.parent.activity.workgroupName, index, this.parent.parent.activity.pageSize);
        for (int i = 0; i < chatListMessages.size(); i++) {
            this.parent.parent.activity.chatMessages.add(chatListMessages.get(i));
        }
        Collections.sort(this.parent.parent.activity.chatMessages);
        this.parent.parent.activity.chatAdapter.notifyDataSetChanged();
        this.parent.parent.activity.chatListView.onRefreshComplete();
    }
}
