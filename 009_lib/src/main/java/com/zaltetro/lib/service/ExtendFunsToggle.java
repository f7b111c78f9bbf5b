/*
 * Shows or hides the "extendFuns_select" view in the given ResizeLayout, comparing two heights
 * fixed at construction, so run() acts only on the heights the caller passed in.
 */
package com.zaltetro.lib.service;

import android.view.View;

import com.zaltetro.lib.ResourceUtils;

/** Hides the extended functions panel while the layout is shrunk (e.g. by the soft keyboard) */
class ExtendFunsToggle implements Runnable {
	
	final ResizeLayout layout;
	
	private final int fullHeight;
	private final int currentHeight;
	
	ExtendFunsToggle(ResizeLayout layout, final int fullHeight, final int currentHeight) {
		
		this.layout = layout;
		this.fullHeight = fullHeight;
		this.currentHeight = currentHeight;
	}

	@Override
    public void run() {
    	// A gap over 50 hides the view: full 800 and current 500 give 300, hidden; 800 and 780
    	// give 20, shown.
    	if((fullHeight - currentHeight) > 50){
    		layout.findViewById(ResourceUtils.getInstance(layout.ctx).getId("extendFuns_select")).setVisibility(View.GONE);
        }else{
        	layout.findViewById(ResourceUtils.getInstance(layout.ctx).getId("extendFuns_select")).setVisibility(View.VISIBLE);
        }
    }
}
