/*
 * Click listener that asks the adapter to leave input mode by passing false to switchInputMode. It
 * holds no state besides the adapter.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnClickListener;

class InputPanelCloseListener implements OnClickListener {  
		final QChatAdapter adapter;

		InputPanelCloseListener(QChatAdapter adapter) {  
			this.adapter = adapter;
        }  
  
        @Override  
        public void onClick(View v) { 
        	adapter.switchInputMode(false);
        	
        }  
    }
