/*
 * On a row tap, hides the soft keyboard and sets the activity's m_plusViewLinearLayout to GONE. It
 * casts the adapter's context to KFChatActivity, so any other context throws.
 */
package com.zaltetro.lib.ui.chat;

import android.view.View;

import com.zaltetro.lib.ui.activity.KFChatActivity;

class PanelCloseListener implements View.OnClickListener {
    final ChatAdapter adapter;

    PanelCloseListener(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.toggleInputMethod(false);
        ((KFChatActivity) adapter.context).m_plusViewLinearLayout.setVisibility(View.GONE);
    }
}
