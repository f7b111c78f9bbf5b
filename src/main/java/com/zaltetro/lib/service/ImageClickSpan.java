package com.zaltetro.lib.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zaltetro.lib.image.ImageNames;

import java.io.File;

/** Opens the locally stored copy of the clicked image in an image viewer */
class ImageClickSpan extends ClickableSpan {

	private String imagePath;
	private Context context;
	final ImageTagHandler imageTagHandler;
	
	public ImageClickSpan(ImageTagHandler imageTagHandler, Context context, String src) {
		this.imageTagHandler = imageTagHandler;
		
		this.context = context;
		this.imagePath = src;
	}

	  @Override public void onClick(View widget) {
		  
		  // The local file is external storage, then package name, then mapped name plus the text
		  // after the source's last dot; a source ending "photo.jpg" gives suffix "jpg". The name is
		  // mapped as HtmlImageGetter maps it when it stores the file.
		  String filename = ImageNames.getImageName(imagePath);
		  
		  String path=Environment.getExternalStorageDirectory().toString();
		  
		  String[] tmp = imagePath.split("\\.");
		  String suffix = tmp[tmp.length - 1];
		  
			String fullpath = path+"/"+context.getPackageName()+"/" + filename +"."+ suffix;
			
			File file = new File(fullpath);
			
			// A click on an image not yet stored locally does nothing.
			if(file.exists()){
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				
				context.startActivity(intent);
			}
		  
	  }

	}
