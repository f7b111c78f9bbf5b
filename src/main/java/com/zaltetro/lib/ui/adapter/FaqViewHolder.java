/*
 * Caches the question TextView of one FAQ row, stored in the row's tag.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

class FaqViewHolder {
        public TextView question;  
    }
