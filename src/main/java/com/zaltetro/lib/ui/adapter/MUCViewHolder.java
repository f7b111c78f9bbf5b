/*
 * Caches one chat row's views in its tag; avatar stays null on right-side rows.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class MUCViewHolder
{
	public ImageView avatar;
	public TextView sendTime;
	public TextView userName;
	public TextView content;
    public TextView time;
	
	public boolean isLeft = true;
}
