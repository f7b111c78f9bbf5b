/*
 * Plain holder for one room-chat row's avatar and text views plus a side flag that starts true; it
 * has no behaviour.
 */
package com.zaltetro.lib.ui.chat;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one MucChatAdapter row.
 */
class MucViewHolder {
    public ImageView avatar;
    public TextView sendTime;
    public TextView nick;
    public TextView content;
    public TextView time;
    public boolean isLeft = true;
}
