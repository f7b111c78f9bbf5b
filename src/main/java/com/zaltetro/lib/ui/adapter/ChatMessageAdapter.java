/*
 * Feeds a ListView with one-to-one chat rows from a list of KFChatEntity, inflating a left layout
 * with an avatar for received messages (isSend 0) and a right layout otherwise. getView renders
 * each message by its text: inline HTML image tags, local image files as thumbnails, .amr clips as
 * a sized voice bubble, location markers as a map icon, and anything else as text with expression
 * codes. One MediaPlayer is shared by all rows. VoiceClickListener drives it through playVoice,
 * and the single voiceAnimator field records which bubble is animating, so a second tap on that
 * bubble stops it. Taps on rows and bubbles hide the keyboard and panels of the KFQChatActivity
 * that the context must be.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetro.lib.image.HtmlImageGetter;
import com.zaltetro.lib.image.HtmlTagHandler;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter implements OnErrorListener{  
    /**
     * Raw List whose elements every accessor casts to KFChatEntity, so it must hold only those. It
     * is kept by reference, so the owner calls notifyDataSetChanged after changing it.
     */
    private List messages;  
    private LayoutInflater inflater;  
    /// 上下文
    Context context;
    /// 语音控件
    MediaPlayer player;
    
  
    public ChatMessageAdapter(Context context, List messages) {  
    	/// 上下文
    	this.context = context;

        this.messages = messages;  
        this.inflater = LayoutInflater.from(context);
        
        // Created up front with this adapter as the error listener. playVoice builds a new one
        // only if this field is null.
        player = new MediaPlayer();
        player.setOnErrorListener(this); 
    }  

	/**
     * 获取列表数
     */
	@Override  
    public int getCount() {  
        return messages.size();  
    }  

	/**
     * 获取项
     */
    @Override  
    public Object getItem(int position) {  
        return messages.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // The position doubles as the id, so ids shift when messages are inserted or removed.
        return position;  
    }  
  
    @Override  
    public int getItemViewType(int position) {  
    	KFChatEntity entity = (KFChatEntity) messages.get(position);  
        // isSend 1 gives type 1 and any other value gives type 0. ListView hands getView
        // convertViews of the same type only, so a recycled row arrives with the layout of its
        // type.
        boolean isComMeg = entity.isSend() == 1 ? true : false;
        return isComMeg ? 1 : 0;  
    }  
	
	/**
     * 类型
     */
    @Override  
    public int getViewTypeCount() {  
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;  
    }  
  
    /**
     * 获得对应位置的View对象
     * @param position 位置
     * @param convertView 对象
     * @param pa parent控件
     * @return 对应位置的View对象
     */
    @Override  
    public View getView(final int position, View convertView,  
            android.view.ViewGroup pa) {

    	KFChatEntity entity = (KFChatEntity) messages.get(position);
        // isSend 0 marks a received message, shown on the left with an avatar. Any other value
        // uses the right layout.
        boolean isComMeg = entity.isSend() == 0 ? true : false;// 收到的消息 
        
        /// ViewHolder
        ChatItemViewHolder vh = null;
        
        // Child views are looked up only when a row is first inflated. Recycled rows bring their
        // ChatItemViewHolder in the tag.
        if (convertView == null) {  
        	if (isComMeg) {  
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_left"), null);  
                
            } else {  
            	convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_right"), null);  
            }
        	/// ViewHolder
        	vh = new ChatItemViewHolder();  
            
        	/// 客服头像
                if (isComMeg) {
	            // Only left rows look up the avatar, so vh.avatar stays null in right rows and is
	            // set below only when isComMeg.
	            vh.avatar = (ImageView) convertView  
	                      .findViewById(KFResUtil.getResofR(context).getId("iv_userhead"));
                }
                
                vh.sendTime = (TextView) convertView  
                        .findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));
                vh.userName = (TextView) convertView  
                        .findViewById(KFResUtil.getResofR(context).getId("tv_username"));  
                vh.content = (TextView) convertView  
                        .findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));
                
                vh.voiceContent = (TextView) convertView  
                        .findViewById(KFResUtil.getResofR(context).getId("tv_voice_content"));
                
                vh.time = (TextView) convertView  
                        .findViewById(KFResUtil.getResofR(context).getId("tv_time"));
                
                
                vh.incoming = isComMeg;
          
            convertView.setTag(vh);  
        } else {
        	vh = (ChatItemViewHolder) convertView.getTag();  
        }
        
        
      
        if (isComMeg) {
        	// 设置客服头像
        	vh.avatar.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_kefu_default_avatar"));
        }
        
        // 时间
        vh.sendTime.setText(KFUtils.friendly_time(entity.getDate(), context));
        // New listeners are attached on each bind, so a recycled row's bubbles act on this row's
        // entity rather than the one it showed before.
        vh.content.setOnClickListener(new MessageContentClickListener(entity));
        vh.voiceContent.setOnClickListener(new VoiceClickListener(entity, isComMeg));
        vh.content.setOnLongClickListener(new ContentLongClickListener());
        vh.voiceContent.setOnLongClickListener(new VoiceLongClickListener());
        
        // Resets every per-message setting before the branches below. A recycled row may still
        // carry an earlier message's text, drawable, duration or voice-bubble visibility.
        vh.content.setText("");
        vh.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vh.time.setText("");
        vh.content.setVisibility(View.VISIBLE);
        vh.voiceContent.setVisibility(View.GONE);
        
        
        /// 图片处理
        if(entity.getText().startsWith("<img")) {
			/// 解析消息中的图片标签
			Spanned span = Html.fromHtml(entity.getText(), new HtmlImageGetter(context, vh.content), new HtmlTagHandler(context));
			vh.content.setText(span);
			// LinkMovementMethod lets clickable spans produced from the HTML react to taps.
			vh.content.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (entity.getText().endsWith(".jpg") || 
			entity.getText().endsWith(".jpeg") || 
			entity.getText().endsWith(".png") || 
			entity.getText().endsWith(".bmp") || 
			entity.getText().endsWith(".gif")) {
			// The message text is read as a local file path, and the thumbnail is bounded to 200
			// by 200.
			Bitmap image = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);
			ImageSpan imgSpan = new ImageSpan(context, image);
			
			SpannableString spanString = new SpannableString(" ");
			// A one-character string carries the ImageSpan over [0, 1), so the bitmap is drawn in
			// place of the space.
			spanString.setSpan(imgSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			vh.content.setText(spanString);
			vh.content.setMovementMethod(LinkMovementMethod.getInstance());
			
		} else if (entity.getText().endsWith(".amr")) {
			/// 语音处理
			vh.content.setVisibility(View.GONE);
			/// 动画
			vh.voiceContent.setVisibility(View.VISIBLE);
			// Incoming clips show the icon on the bubble's left and sent clips show it on the
			// right, matching the side of the row.
			if (isComMeg) {
				vh.voiceContent.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
			} else {
				vh.voiceContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
			}
			
			/// 根据音频时间，设置语音动画的宽度
			int width = 40 * Integer.parseInt(entity.getTime()) > 300? 300:40 * Integer.parseInt(entity.getTime());
			// The width is 40 per second of getTime, capped at 300. For example, "5" gives 200,
			// and "10" gives 400, which is cut to 300. getTime must be a decimal integer string,
			// or parseInt throws out of getView.
			vh.voiceContent.setWidth(width);
			vh.time.setText(entity.getTime() + "\"");
		} else if (entity.getText().startsWith("zaltetro_location:")) {
			/// 显示地图icon
			vh.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_ic_common_def_map"), 0);
		} else {
			// Matches "zaltetro_f0" followed by two digits, such as "zaltetro_f012", or
			// "zaltetro_f100" through "zaltetro_f107". If parsing throws, the bubble keeps the
			// empty text from the reset.
			String regex = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]"; // 正则表达式，用来判断消息内是否有表情 
			try {
				SpannableString spannableString = KFExpressionUtil.getExpressionString(context, entity.getText(), regex);
				vh.content.setText(spannableString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
      
        /// 点击空白处，隐藏键盘
        convertView.setOnClickListener(new InputPanelHideClickListener());
        
        return convertView;  
    }  
    
    /**
     * Hides the keyboard and panels through setInputPanelVisible, then the emoji pager. The cast
     * requires a KFQChatActivity context.
     */
    private class InputPanelHideClickListener implements OnClickListener {
    	@Override
		public void onClick(View v) {
    		
    		setInputPanelVisible(false);
    		
    		((KFQChatActivity)context).emojiPager.setVisibility(View.GONE);
		}
    }
    
    private class MessageContentClickListener implements OnClickListener {
		private final KFChatEntity entity;

		/**
		 * 消息体点击监听器（图片消息点击后直接打开）
		 * @param entity
		 */
		private MessageContentClickListener(KFChatEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			// Location messages only get a toast. An image path opens a viewer, and any other text
			// does nothing here beyond hiding the keyboard.
			if (entity.getText().startsWith("zaltetro_location:")) {
				KFMainService.displayToast("暂未支持地理位置", null, false);
			} else if (entity.getText().endsWith(".jpg") || 
				entity.getText().endsWith(".jpeg") || 
				entity.getText().endsWith(".png") || 
				entity.getText().endsWith(".bmp") || 
				entity.getText().endsWith(".gif")) {
				
				/// 判断文件是否存在，如果存在则直接打开
				File f = new File(entity.getText());
				// The image opens in an external viewer only when the file exists. Otherwise the
				// tap only hides the keyboard.
				if (f.exists()) {
					Intent it = new Intent(); 
		            it.setAction(Intent.ACTION_VIEW); 
		            it.setDataAndType(Uri.fromFile(f), "image/*"); 
		            context.startActivity(it);
				}
			} 
			
			/// 隐藏输入法
			setInputPanelVisible(false);
		}
	}
    
    
    /**
     * true toggles the soft keyboard, so a keyboard already shown is hidden; false hides it
     * through the decor view's window token. Either way the bottom input bar is shown and the
     * extension panel hidden. The context must be a KFQChatActivity.
     */
    private void setInputPanelVisible(boolean enable) {
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (enable) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			imm.hideSoftInputFromWindow(((KFQChatActivity)context).getWindow().getDecorView().getWindowToken(), 0);
		}
		((KFQChatActivity)context).bottomLayout.setVisibility(View.VISIBLE);
		((KFQChatActivity)context).extendFunsLayout.setVisibility(View.GONE);
    }
    
    /**
     * The one animator running for all rows, or null when no voice bubble is playing. It is
     * cleared on stop, completion and playback failure.
     */
    VoicePlaybackAnimator voiceAnimator;
    private class VoiceClickListener implements OnClickListener {
		private final KFChatEntity entity;
		private final boolean fromOther;

		public VoiceClickListener(KFChatEntity entity, boolean fromOther) {
			this.entity = entity;
			this.fromOther = fromOther;
		}

		@Override
		public void onClick(View v) {
			// Three cases. With nothing playing, a new animator starts. A tap on the animating
			// bubble stops the animation and the player and returns before the keyboard is hidden.
			// A tap on another bubble moves the animation there and plays the new clip.
			if (entity.getText().contains(".amr")) {
				if (voiceAnimator == null) {
					voiceAnimator = new VoicePlaybackAnimator((TextView) v, fromOther, 1);
					// The first frame change comes after 500 ms. After that, run reposts itself
					// every second.
					v.postDelayed(voiceAnimator, 500);
				} else if (voiceAnimator.getTextView().equals(v)) {
					voiceAnimator.stopAnimation();
					player.stop();
					
					voiceAnimator = null;
					return;
				} else {
					voiceAnimator.stopAnimation();
					voiceAnimator = new VoicePlaybackAnimator((TextView) v, fromOther, 1);
					v.postDelayed(voiceAnimator, 500);
				}
				
				playVoice(entity.getText());
			} 
			
			setInputPanelVisible(false);
		}
    }
    
    /**
     * Stops any playing clip and resets to idle, which setDataSource needs, then prepares without
     * blocking the UI thread. Any exception is printed and ends the animation, so the bubble stops
     * cycling frames.
     */
    private void playVoice (final String path) {
		try {
			if (player == null) {
				player = new MediaPlayer();
				player.setOnErrorListener(this);
				
			}
			if (player.isPlaying()) { 
				player.stop();
			}
			player.reset();
			player.setDataSource(path);
			player.setOnPreparedListener(new OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					
					// Installed on each successful prepare. It clears voiceAnimator when the clip
					// ends, so the next tap counts as a fresh start.
					player.setOnCompletionListener(new OnCompletionListener() {
						@Override  
						public void onCompletion(MediaPlayer mp) {
							if (voiceAnimator != null) {
								voiceAnimator.stopAnimation();
								voiceAnimator = null;
							}
						}
					});  
				}
			});
			player.prepareAsync();  
			
		} catch (Exception e) {
			e.printStackTrace();
			if (voiceAnimator != null) {
				voiceAnimator.stopAnimation();
				voiceAnimator = null;
			}
		} 
	}
    
    /**
     * Cycles the bubble's icon through three frames, reposting itself until stopAnimation removes
     * it. frame starts at 1, so frame++ % 3 + 1 picks suffix 2, then 3, then 1, then 2 again.
     */
    private final class VoicePlaybackAnimator implements Runnable {
		private TextView textView;
		private int frame;
		private Boolean incoming;

		VoicePlaybackAnimator(TextView textView, Boolean incoming, int frame) {
			this.textView = textView;
			this.incoming = incoming;
			this.frame = frame;
		}

		/**
		 * VoiceClickListener compares this view with the tapped one to tell a stop tap from a
		 * switch to another bubble.
		 */
		public TextView getTextView() {
			return textView;
		}

		@Override
		public void run() {
			if (incoming) {
				textView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing_f" + (frame++ % 3 + 1)), 0, 0, 0);
				
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing_f" + (frame++ % 3 + 1)), 0);
			}
			textView.postDelayed(this, 1000);
		}

		public void stopAnimation() {
			// Pending runs are removed before the static icon is restored, so no queued frame can
			// overwrite it.
			textView.removeCallbacks(this);
			if (incoming) {
				textView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
			}
		}
	}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	 KFLog.dd("mediaplayer error what:" + what + " extra:" + extra);
    	 // reset returns the player to idle so the next playVoice can set a source. Returning
    	 // false leaves the error unhandled, so MediaPlayer calls the completion listener if one
    	 // has been set.
    	 player.reset();
    	return false;
    }
    
    
    private class ContentLongClickListener implements OnLongClickListener {  
    	
        public ContentLongClickListener() {  
        	
        }  
  
        @Override  
        public boolean onLongClick(View v) {  
        	// Returning false leaves the long press unconsumed, so no long-press action takes
        	// place.
        	return false;
            
        }  
    }  
    
    private class VoiceLongClickListener implements OnLongClickListener {  
    	
        public VoiceLongClickListener() {  

        }  
  
        @Override  
        public boolean onLongClick(View v) {  
        	return false;
            
        }  
    }  
}
