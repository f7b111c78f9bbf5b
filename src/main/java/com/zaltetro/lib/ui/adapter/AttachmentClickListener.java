/*
 * Handles a tap on a chat message body by testing the entity's text. Audio paths go to the
 * adapter's player, location markers show a toast, and image paths that exist on disk open in a
 * viewer; every tap then switches the adapter's input mode off.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.entity.KFQChatEntity;

import java.io.File;

/**
 * 消息体点击监听器（语音消息播放，图片消息直接打开）
 */
  class AttachmentClickListener implements OnClickListener {
		final QChatAdapter adapter;
		private final KFQChatEntity entity;

		/**
		 * 消息体点击监听器
		 * @param adapter
		 * @param entity
		 */
		AttachmentClickListener(QChatAdapter adapter, KFQChatEntity entity) {
			this.adapter = adapter;
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			// This is a contains test, not an endsWith test, so any text holding ".amr" anywhere
			// counts as audio and skips the later checks.
			if (entity.getText().contains(".amr")) {
				adapter.playAudio(entity.getText());
			} else if (entity.getText().startsWith("zaltetro_location:")) {
				KFMainService.displayToast("暂未支持地理位置", null, false);
			} else if (entity.getText().endsWith(".jpg") || 
				entity.getText().endsWith(".jpeg") || 
				entity.getText().endsWith(".png") || 
				entity.getText().endsWith(".bmp") || 
				entity.getText().endsWith(".gif")) {
				
				/// 判断文件是否存在，如果存在则直接打开
				File f = new File(entity.getText());
				// A missing image file is skipped silently, with no viewer and no message.
				if (f.exists()) {
					Intent it = new Intent(); 
		            it.setAction(Intent.ACTION_VIEW); 
		            it.setDataAndType(Uri.fromFile(f), "image/*"); 
		            adapter.context.startActivity(it);
				}
			} 
			
			/// 隐藏输入法
			adapter.switchInputMode(false);
		}
	}
