/*
 * Caches the name TextView of one subscription row, kept in the row's tag.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

class SubscribeViewHolder {
        public TextView name;  
    }
