package com.zaltetro.lib.ui.chat;

import android.widget.TextView;

/**
 * The views of one ChatAdapter row.
 */
class ViewHolder {
    public TextView sendTime;
    public TextView userName;
    public TextView chatContent;
    public TextView time;
    public boolean isLeft = true;
}
