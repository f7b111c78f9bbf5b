/*
 * Same fields as ChatItemViewHolder in another order: one chat row's views plus an incoming flag
 * that defaults to true.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ChatViewHolder {
        public TextView sendTime;
        public TextView userName;
        public ImageView avatar; 
        public TextView content;
        public TextView time;
        public TextView voiceContent; 
        public boolean incoming = true;  
    }
