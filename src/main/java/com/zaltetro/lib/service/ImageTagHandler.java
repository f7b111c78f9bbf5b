package com.zaltetro.lib.service;

import android.content.Context;
import android.text.Editable;
import android.text.Html.TagHandler;
import android.text.style.ImageSpan;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements TagHandler {
	
	private Context context;
	
	public ImageTagHandler(Context context){
		
		this.context = context;
	}

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        
    	if (tag.toLowerCase().equals("img")) {

         // Get the last character in output
        int len = output.length();

         // Get an ImageSpan on this tag in text
        ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
        
        // Relies on an ImageSpan already covering the last character of output; the click span is
        // laid over that same range.
        String src = images[0].getSource();
        
        

        // Make the image clickable
        output.setSpan(new ImageClickSpan(this, context, src), len - 1, len, 33);
        
        
        
      }
    }



}
