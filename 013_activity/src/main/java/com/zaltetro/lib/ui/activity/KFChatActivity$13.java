/*
 * Re-checks one message's stored send status. If it is still 1, it is changed to 3 and the visible
 * list is rebuilt from storage, starting at offset 0 and asking for as many rows as were showing.
 * The rows are then sorted by KFChatEntity's natural order so the adapter shows the new status.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

class KFChatActivity$13 implements Runnable {
    final String messageId;
    final KFChatActivity activity;

    KFChatActivity$13(KFChatActivity activity, String str) {
        this.activity = activity;
        this.messageId = str;
    }

    @Override
    public void run() {
        if (KFMessageHelper.getMessageSendstatusWith(this.messageId) == 1) {
            KFMessageHelper.updateMessageSendstatus(this.messageId, 3);
            int last = this.activity.chatMessages.size();
            this.activity.chatMessages.clear();
            ArrayList<KFChatEntity> chatListMessages = KFMessageHelper.getMessages(this.activity.workgroupName, 0, last);
            for (int i = 0; i < chatListMessages.size(); i++) {
                this.activity.chatMessages.add(chatListMessages.get(i));
            }
            Collections.sort(this.activity.chatMessages);
            this.activity.chatAdapter.notifyDataSetChanged();
        }
    }
}
