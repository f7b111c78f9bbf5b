package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zaltetro.lib.ui.entity.KFMUCChatEntity;

import java.io.File;

class MUCMessageClickListener implements View.OnClickListener {

	MUCMessageClickListener(MUCChatAdapter mucChatAdapter, KFMUCChatEntity entity) {
		adapter = mucChatAdapter;
		this.entity = entity;
	}

	public void onClick(View v) {
		
        // A message ending in ".amr" is played as voice. It is checked before the location and
        // image cases.
        if (entity.getMsg().endsWith(".amr")) // 语音
        {
        	adapter.playAudio(entity.getMsg());
        }
        else if (entity.getMsg().startsWith("zaltetro_location:")) // 地理位置，不作处理
        {
        }
        else if (entity.getMsg().endsWith(".jpg") 
        		|| entity.getMsg().endsWith(".jpeg") 
        		|| entity.getMsg().endsWith(".png") 
        		|| entity.getMsg().endsWith(".bmp") 
        		|| entity.getMsg().endsWith(".gif")) // 如果是文件，尝试打开文件
        {
    		File file = new File(entity.getMsg());
    		// A missing file is skipped without any message, so only paths present on this device
    		// open.
    		if (file.exists())
    		{
    			Intent imgIntent = new Intent();
    			imgIntent.setAction("android.intent.action.VIEW");
    			imgIntent.setDataAndType(Uri.fromFile(file), "image/*");
    			adapter.context.startActivity(imgIntent);
    		}
        }
        
        // 点击生成事件后，收起键盘
		adapter.toggleKeyboard(false);
    }

	final MUCChatAdapter adapter;
	private final KFMUCChatEntity entity;
}
