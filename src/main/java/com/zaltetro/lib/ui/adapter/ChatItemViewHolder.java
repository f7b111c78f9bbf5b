/*
 * Plain holder for one chat row's text, avatar and time views, with a direction flag that starts
 * as incoming.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ChatItemViewHolder {
        public TextView sendTime;
        public TextView userName;
        public ImageView avatar; 
        public TextView content;
        public TextView voiceContent;  
        public TextView time;
        public boolean incoming = true;  
    }
