/*
 * Long-press listener for chat rows that consumes nothing.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnLongClickListener;

/**
 * 长按事件，不做处理
 */
 class EmptyLongClickListener implements OnLongClickListener {
		final QChatAdapter adapter;

		EmptyLongClickListener(QChatAdapter adapter) {  
			this.adapter = adapter;
        }  
  
        @Override  
        public boolean onLongClick(View v) {  
        	// Returning false leaves the long press unconsumed, so Android may still handle it,
        	// for example with a context menu.
        	return false;
            
        }  
    }
