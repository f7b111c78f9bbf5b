/*
 * Handles a tap on one chat message by sorting its text into a voice clip, a location or an image
 * path, and acts on it through the owning ChatAdapter. Voice goes to the adapter's playback, a
 * location only shows a toast, and an existing image file opens in an external viewer through the
 * adapter's context.
 */
package com.zaltetro.lib.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.entity.KFQChatEntity;

import java.io.File;

class ChatMessageClickListener implements OnClickListener {
	
	final ChatAdapter adapter;
    private final KFQChatEntity entity;
    
    ChatMessageClickListener(ChatAdapter adapter, KFQChatEntity entity) {
    	this.adapter=adapter;
		this.entity = entity;
	}
    
    public void onClick(View v) {
        
        //MARK:处理点击语音播放
        if (entity.getText().contains(".amr")) {
        	
        	// The .amr test runs first and matches anywhere in the text, so "a.amr.png" plays as
        	// voice instead of opening as an image.
        	adapter.playVoice(entity.getText());

        } else if (entity.getText().startsWith("zaltetro_location:")){
        	
        	KFMainService.displayToast("暂未支持地理位置", null, false);

        } else if (entity.getText().endsWith(".jpg") 
        		|| entity.getText().endsWith(".jpeg")
        		|| entity.getText().endsWith(".png")
        		|| entity.getText().endsWith(".bmp")
        		|| entity.getText().endsWith(".gif")){
        	
        	File file = new File(entity.getText());
        	// A missing image file does nothing here, and neither does text that matches no
        	// branch.
        	if(file.exists()){

        		Intent intent = new Intent();
        		intent.setAction(android.content.Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.fromFile(file), "image/*");
        		
        		adapter.context.startActivity(intent);

        	} 

        }

        // Runs after every branch, even when nothing matched.
        adapter.toggleInputMethod(false);
    }

}
