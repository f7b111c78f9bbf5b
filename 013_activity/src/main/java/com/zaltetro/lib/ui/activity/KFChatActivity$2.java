/*
 * Handles long presses on chat rows. Out-of-range positions and Flyme devices return false, so the
 * press is not consumed. Otherwise it clears the row's autolink mask, refreshes the adapter and
 * opens a KFLongPressMsgDialog for that position, with the activity as its dismiss listener.
 */
package com.zaltetro.lib.ui.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFLongPressMsgDialog;
import com.zaltetro.lib.utils.KFUtils;

class KFChatActivity$2 implements AdapterView.OnItemLongClickListener {
    final KFChatActivity activity;

    KFChatActivity$2(KFChatActivity activity) {
        this.activity = activity;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position < 0 || position > this.activity.chatMessages.size() - 1 || KFUtils.isFlyme()) {
            return false;
        }
        ((TextView) view).setAutoLinkMask(0);
        this.activity.chatAdapter.notifyDataSetChanged();
        KFChatEntity entity = (KFChatEntity) this.activity.chatMessages.get(position);
        // The dialog flag is true for media-like content: text starting with "<img" or
        // "zaltetro_location:", or ending in .amr, .jpg, .jpeg, .png, .bmp or .gif. Because
        // endsWith is case-sensitive, "photo.PNG" gets false.
        if (entity.getContent().startsWith("<img") || entity.getContent().startsWith("zaltetro_location:")
                || entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".jpg")
                || entity.getContent().endsWith(".jpeg") || entity.getContent().endsWith(".png")
                || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif")) {
            KFLongPressMsgDialog dialog = new KFLongPressMsgDialog(this.activity, position, true);
            dialog.setOnDismissListener(this.activity);
            dialog.show();
        } else {
            KFLongPressMsgDialog dialog = new KFLongPressMsgDialog(this.activity, position, false);
            dialog.setOnDismissListener(this.activity);
            dialog.show();
        }
        return true;
    }
}
