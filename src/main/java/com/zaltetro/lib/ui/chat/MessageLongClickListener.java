/*
 * Logs the long-pressed message's text under the adapter's tag and returns false, which reports
 * the long click as not consumed.
 */
package com.zaltetro.lib.ui.chat;

import android.util.Log;
import android.view.View;

import com.zaltetro.lib.ui.entity.KFChatEntity;

class MessageLongClickListener implements View.OnLongClickListener {
    final ChatAdapter adapter;
    private final KFChatEntity entity;

    MessageLongClickListener(ChatAdapter adapter, final KFChatEntity entity) {
        this.adapter = adapter;
        this.entity = entity;
    }

    @Override
    public boolean onLongClick(View view) {
        Log.d(ChatAdapter.TAG, "item long clicked" + entity.getText());
        return false;
    }
}
