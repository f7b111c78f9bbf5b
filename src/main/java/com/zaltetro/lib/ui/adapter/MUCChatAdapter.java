/*
 * Renders group chat messages as left (received) or right (sent) bubbles and plays voice clips
 * through one shared MediaPlayer. getView picks the layout from isSend, clears the recycled
 * bubble, then fills it from the message string: a leading "<img" is parsed as HTML, an image file
 * suffix becomes a thumbnail, ".amr" gets a voice icon, a "zaltetro_location:" prefix gets a map
 * icon, and other text is scanned for expression keywords. The context must be a KFMUCChatActivity
 * for the keyboard code.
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
import com.zaltetro.lib.ui.activity.KFMUCChatActivity;
import com.zaltetro.lib.ui.entity.KFMUCChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class MUCChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener
{
	
	Context context;
	private List entities;
	private LayoutInflater inflater;
	/**
	 * One player serves every voice bubble, so starting a clip stops the one playing; playAudio
	 * recreates it if it is null.
	 */
	private MediaPlayer player;
	
	public MUCChatAdapter(Context context, List entities)
	{
		this.context = context;
		this.entities = entities;
		
		this.inflater = LayoutInflater.from(context);
		
		// 初始化MediaPlayer
		this.player = new MediaPlayer();
		// Set before any playback so a failed clip resets the player through onError.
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
	 * Returns 0 for left rows and 1 for right, the same isSend test getView uses, so a recycled
	 * view handed back has the layout this row needs.
	 */
	public int getItemViewType(int position)
	{
		KFMUCChatEntity entity = (KFMUCChatEntity)entities.get(position);
		
		boolean isLeft = (entity.isSend() != 1);
		
		if (isLeft) {
			return 0;
		}
		else {
			return 1;
		}
	}
	
	public int getViewTypeCount()
	{
		return 2;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		KFMUCChatEntity entity = (KFMUCChatEntity)entities.get(position);
		
		boolean isLeft = (entity.isSend() != 1);
		
		MUCViewHolder viewHolder = null;
		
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
			viewHolder = new MUCViewHolder();
			
            // Only left layouts are searched for an avatar; right rows leave it null, which is why
            // the avatar is set only when isLeft.
            if (isLeft) {
            	viewHolder.avatar = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("iv_userhead"));
            }
            
            viewHolder.sendTime = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));
            viewHolder.userName = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
            viewHolder.content = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));
            viewHolder.time = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_time"));
            viewHolder.isLeft = isLeft;
            
            convertView.setTag(viewHolder);
        } 
        else
        {
        	viewHolder = (MUCViewHolder) convertView.getTag();
        }
		
        // 设置头像
        if (isLeft){
        	viewHolder.avatar.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_panel_friendcard_icon"));
        }
        
        viewHolder.sendTime.setText(entity.getTime());
        viewHolder.userName.setText(entity.getNick());
        
        // 设置气泡点击事件
        viewHolder.content.setOnClickListener(new MUCMessageClickListener(this, entity));
        
        // 设置气泡长按事件
        viewHolder.content.setOnLongClickListener(new MUCMessageLongClickListener(this));
        
        // 重置内容
        viewHolder.content.setText("");
        
        // 重置气泡图片
        viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        
        // 判断是文本消息还是图片或语音消息
        if (entity.getMsg().startsWith("<img"))
        {
            // img tags are resolved through HtmlImageGetter, which is given the bubble view, and
            // other tags through HtmlTagHandler.
            Spanned span = Html.fromHtml(entity.getMsg(), new HtmlImageGetter(context, viewHolder.content), new HtmlTagHandler(context));
            viewHolder.content.setText(span);
            // 设置表情文本可点击
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (entity.getMsg().endsWith(".jpg") || entity.getMsg().endsWith(".jpeg") || entity.getMsg().endsWith(".png") || entity.getMsg().endsWith(".bmp") || entity.getMsg().endsWith(".gif"))
        {
            // 在tv_chatcontent显示出图片缩略图来
    		Bitmap pic = null;

            // The message itself is the image path; 200 and 200 are passed as the thumbnail size.
            pic = KFImageUtils.loadImgThumbnail(entity.getMsg(), 200, 200);
            
            ImageSpan imgSpan = new ImageSpan(context, pic);
            
            // A one-space string carries the ImageSpan over its only character, index 0 to 1, so
            // the bubble shows just the thumbnail.
            SpannableString spanStr = new SpannableString(" ");
            
            spanStr.setSpan(imgSpan, spanStr.length() - 1, spanStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
            
            viewHolder.content.setText(spanStr);
            // 设置表情文本可点击
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (entity.getMsg().endsWith(".amr"))
        {
        	// Only isSend 0 gets the incoming voice icon; any other value gets the outgoing one.
        	if (entity.isSend() == 0) // 如果是收信人
        	{
	            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0);
        	}
        	else
        	{
	            viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
        	}
        	
        }
        else if (entity.getMsg().startsWith("zaltetro_location:")) {
        	viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_ic_common_def_map"), 0);
        }
        else  // 文本消息
        {
        	// 字符串或被解析的String
        	String text = entity.getMsg();
        	// 正则表达式，由表情关键字组成
        	String regexp = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]";
        	// The regex matches "zaltetro_f0" plus two digits, or "zaltetro_f100" through "zaltetro_f107", e.g.
        	// "zaltetro_f012". If parsing throws, the bubble stays empty from the reset above.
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
        
		// Taps on the row outside the bubble go to MUCPanelClickListener, which hides the keyboard
		// and the expression panel.
		convertView.setOnClickListener(new MUCPanelClickListener(this));
        
        return convertView;
	}
	
	/**
	 * Reuses the single player: stops a clip in progress, resets it, sets the new source and
	 * prepares asynchronously, and AudioPreparedListener starts playback once ready. Any
	 * exception, such as a bad path, is only printed and the clip is not played.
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
			player.setOnPreparedListener(new AudioPreparedListener(this));
			
			player.prepareAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * true toggles the soft keyboard, which shows it when hidden; false hides it through the
	 * context's window token, so the context must be a KFMUCChatActivity or the cast throws.
	 */
	void toggleKeyboard(boolean open) {
		// 弹出或收起键盘
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (open) {
	    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    else
	    {
	    	imm.hideSoftInputFromWindow(((KFMUCChatActivity)context).getWindow().getDecorView().getWindowToken(),0);
	    }
	}
	
	/**
	 * Resets the shared player so the next playAudio starts from idle; returning false means
	 * MediaPlayer then calls any completion listener set on it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        player.reset();
		return false;
	}
}
