/*
 * Holds a chat row's text views so they are looked up only once; isLeft defaults to true.
 */
package com.zaltetro.lib;

import android.widget.TextView;

 class ViewHolder
{

    ViewHolder()
    {
        isLeft = true;
    }

    public TextView contentView;
    public TextView userNameView;
    public TextView sendTimeView;
    public TextView timeView;
    public boolean isLeft;
}
