/*
 * Handles a tap on one group chat message by sorting its text into a voice clip, a location or an
 * image path, and acts on it through the owning MucChatAdapter. Voice goes to the adapter's
 * playback, and an existing image file opens in an external viewer through the adapter's context.
 */
package com.zaltetro.lib.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.entity.KFMUCChatEntity;

import java.io.File;

class MucMessageClickListener implements OnClickListener {
	
	final MucChatAdapter adapter;
    private final KFMUCChatEntity entity;
    
    MucMessageClickListener(MucChatAdapter adapter, KFMUCChatEntity chatmessage) {
    	this.adapter=adapter;
		this.entity = chatmessage;
	}
    
    public void onClick(View v) {
        
        //MARK:处理点击语音播放
        if (entity.getMsg().contains(".amr")) {
        	
        	// This test comes before the image suffix tests and matches anywhere in the text, so
        	// "a.amr.gif" is treated as voice.
        	adapter.playVoice(entity.getMsg());

        } else if (entity.getMsg().startsWith("zaltetro_location:")){
        	
        	//地理位置消息不做处理
        	
        } else if (entity.getMsg().endsWith(".jpg") 
        		|| entity.getMsg().endsWith(".jpeg")
        		|| entity.getMsg().endsWith(".png")
        		|| entity.getMsg().endsWith(".bmp")
        		|| entity.getMsg().endsWith(".gif")){
        	
        	File file = new File(entity.getMsg());
        	if(file.exists()){

        		Intent intent = new Intent();
        		intent.setAction(android.content.Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.fromFile(file), "image/*");
        		
        		adapter.context.startActivity(intent);

        	}

        }

        // Called with false after every branch, including the location branch and text that
        // matches nothing.
        adapter.toggleSoftKeyboard(false);

    }

}
