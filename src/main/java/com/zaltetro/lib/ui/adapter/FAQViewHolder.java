/*
 * Plain holder with one public field for a FAQ row's section TextView.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

class FAQViewHolder {
    public TextView section;
}
