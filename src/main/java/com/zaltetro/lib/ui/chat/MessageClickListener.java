/*
 * Handles a tap on a message bubble: text containing .amr anywhere, not only at the end, goes to
 * the adapter's playVoice, and every tap then hides the soft keyboard.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.entity.KFChatEntity;

class MessageClickListener implements OnClickListener {
    final ChatAdapter adapter;
    private final KFChatEntity entity;

    MessageClickListener(ChatAdapter adapter, final KFChatEntity item) {
        this.adapter = adapter;
        entity = item;
    }

    @Override
    public void onClick(View v) {
        if (entity.getText().contains(".amr")) {
            adapter.playVoice(entity.getText());
        }else if(entity.getText().startsWith("zaltetro_location:")){
        }
        adapter.toggleInputMethod(false);
    }
}
