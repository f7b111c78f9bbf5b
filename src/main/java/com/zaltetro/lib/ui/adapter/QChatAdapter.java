/*
 * Renders chat messages as left (received) or right (sent) bubbles and plays voice clips through
 * one shared MediaPlayer. getView picks the layout from isSend, clears the recycled bubble and its
 * duration text, then fills it from the message text: a leading "<img" is parsed as HTML, an image
 * file suffix becomes a thumbnail, ".amr" gets a voice icon plus its duration, a
 * "zaltetro_location:" prefix gets a map icon, and other text is scanned for expression keywords.
 * switchInputMode casts the context to KFQChatActivity, so the adapter must be built with that
 * activity.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetro.lib.image.HtmlImageGetter;
import com.zaltetro.lib.image.HtmlTagHandler;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class QChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener
{
	Context context;
	private List entities;
	private LayoutInflater inflater;
	/**
	 * One player serves every voice bubble, so starting a clip stops the one playing; playAudio
	 * recreates it if it is null.
	 */
	private MediaPlayer player;
	
	public QChatAdapter(Context context, List entities)
	{
		this.context = context;
		this.entities = entities;
		
		this.inflater = LayoutInflater.from(context);
		
		// 初始化MediaPlayer
		this.player = new MediaPlayer();
		this.player.setOnErrorListener(this);
	}
	
	public int getCount()
	{
		return entities.size();
	}
	
	public Object getItem(int position)
	{
		return entities.get(position);
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * Returns 0 when isSend is not 1 and 1 otherwise; this must pick the layout getView inflates,
	 * which holds for isSend 0 and 1, where this test and getView's isSend == 0 test agree.
	 */
	public int getItemViewType(int position)
	{
		KFQChatEntity entity = (KFQChatEntity)entities.get(position);
		boolean isLeft = (entity.isSend()!=1);
		
		int type = -1;
		if (isLeft == true) {
			type = 0;
		}
		else {
			type = 1;
		}
		
		return type;
	}
	
	public int getViewTypeCount()
	{
		return 2;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		KFQChatEntity entity = (KFQChatEntity)entities.get(position);
		// isSend 0 picks the left layout, the avatar and, further down, the incoming voice icon.
		boolean isLeft = (entity.isSend()==0);
		
		ChatViewHolder viewHolder = null;
		
		if (convertView == null) 
		{
			// 加载layout
			if (isLeft)
			{
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_left"), null);
			}
			else
			{
	            convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_right"), null);
			}
			 
			// 设置ViewHolder
			viewHolder = new ChatViewHolder();
			
            // Only left layouts are searched for an avatar; right rows leave it null, so the
            // avatar is set only when isLeft.
            if (isLeft) {
            	viewHolder.avatar = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("iv_userhead"));
            }
            
            viewHolder.sendTime = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));
            viewHolder.userName = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
            viewHolder.content = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));
            viewHolder.time = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_time"));
            viewHolder.incoming = isLeft;
            
            convertView.setTag(viewHolder);
        } 
        else
        {
        	viewHolder = (ChatViewHolder) convertView.getTag();
        }
		
        // 设置头像
        if (isLeft){
        	viewHolder.avatar.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_kefu_default_avatar"));
        }
        
        // The sendTime view shows the entity's date; the time view is kept for voice duration.
        viewHolder.sendTime.setText(entity.getDate());
        viewHolder.userName.setText(entity.getNickname());

        // 设置气泡点击事件
        viewHolder.content.setOnClickListener(new AttachmentClickListener(this, entity));
        
        // 设置气泡长按事件
        viewHolder.content.setOnLongClickListener(new EmptyLongClickListener(this));
        
        // 重置内容
        viewHolder.content.setText("");
        
        // 重置气泡图片
        viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        
        // 重置语音时长
        viewHolder.time.setText("");
        
        // 判断是文本消息还是图片或语音消息
        if (entity.getText().startsWith("<img"))
        {
        	// img tags are resolved through HtmlImageGetter, which is given the bubble view, and
        	// other tags through HtmlTagHandler.
        	Spanned span = Html.fromHtml(entity.getText(), new HtmlImageGetter(context, viewHolder.content), new HtmlTagHandler(context));

            viewHolder.content.setText(span);
            // 设置表情文本可点击
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (entity.getText().endsWith(".jpg") || entity.getText().endsWith(".jpeg") || entity.getText().endsWith(".png") || entity.getText().endsWith(".bmp") || entity.getText().endsWith(".gif"))
        {
            // 在tv_chatcontent显示出图片缩略图来
    		Bitmap pic = null;

            // The message itself is the image path; 200 and 200 are passed as the thumbnail size.
            pic = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);
            
            ImageSpan imgSpan = new ImageSpan(context, pic);
            
            // A one-space string carries the ImageSpan over its only character, index 0 to 1, so
            // the bubble shows just the thumbnail.
            SpannableString spanStr = new SpannableString(" ");
            
            spanStr.setSpan(imgSpan, spanStr.length() - 1, spanStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
            
            viewHolder.content.setText(spanStr);
            // 设置表情文本可点击
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (entity.getText().endsWith(".amr"))
        {
        	if (entity.isSend() == 0) // 如果是收信人
        	{
	            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0);
        	}
        	else
        	{
	            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
        	}
        	
        	// A double-quote mark is appended, so a time of 5 shows as 5"; other message kinds
        	// keep the time view empty from the reset.
        	viewHolder.time.setText(entity.getTime() + "\"");
        }
        else if (entity.getText().startsWith("zaltetro_location:")) {
        	viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_ic_common_def_map"), 0);
        }
        else  // 文本消息
        {
        	// 字符串或被解析的String
        	String text = entity.getText();
        	// 正则表达式，由表情关键字组成
        	String regexp = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]";
        	// The regex matches "zaltetro_f0" plus two digits, or "zaltetro_f100" to "zaltetro_f107". If parsing
        	// throws, the bubble stays empty from the reset.
        	try
        	{
				SpannableString sp = KFExpressionUtil.getExpressionString(context, text ,regexp);
				viewHolder.content.setText(sp);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        
		// Taps on the row outside the bubble go to InputPanelCloseListener.
		convertView.setOnClickListener(new InputPanelCloseListener(this));
        
        return convertView;
	}
	
	/**
	 * Reuses the single player: stops a clip in progress, resets it, sets the new source and
	 * prepares asynchronously, and PlayerPreparedListener is handed the player once it is ready.
	 * Any exception, such as a bad path, is only printed and the clip is not played.
	 */
	void playAudio(String url) {
		try {
			if (player == null)
			{
				player = new MediaPlayer();
				player.setOnErrorListener(this);
			}
			
			if (player.isPlaying()) {
				player.stop();
			}
			
			// reset returns the player to the idle state, the only state in which setDataSource is
			// allowed.
			player.reset();
			
			player.setDataSource(url);
			player.setOnPreparedListener(new PlayerPreparedListener(this));
			
			player.prepareAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * true toggles the soft keyboard and false hides it through the activity window's token;
	 * either way bottomLayout is shown and emojiPager, extendFunsLayout, pageSelectLayout and
	 * recordButton are hidden, each through a cast to KFQChatActivity.
	 */
	void switchInputMode(boolean toText) { // 弹出或收起键盘，并重置输入面板
		
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    if(toText)     {
	    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    else {
	    	imm.hideSoftInputFromWindow(((KFQChatActivity)context).getWindow().getDecorView().getWindowToken(),0);
	    }

		((KFQChatActivity)context).bottomLayout.setVisibility(View.VISIBLE);
		((KFQChatActivity)context).emojiPager.setVisibility(View.GONE);
        ((KFQChatActivity)context).extendFunsLayout.setVisibility(View.GONE);
        ((KFQChatActivity)context).pageSelectLayout.setVisibility(View.GONE);
		
		((KFQChatActivity)context).recordButton.setVisibility(View.GONE);
	}
	
	/**
	 * Logs both error codes, then resets the shared player so the next playAudio starts from idle;
	 * returning false means MediaPlayer then calls any completion listener set on it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		KFLog.dd("mediaplayer error what:" + what + " extra:" + extra);
        player.reset();
		return false;
	}

}
