/*
 * Backs a chat list with KFQChatEntity messages, inflating a left layout for received messages
 * (isSend 0) and a right layout for the rest, and caching each row's views in a ChatViewHolder
 * tag. getView picks how to render a message from its text: an HTML img tag, an image file path,
 * an .amr voice file, a location marker, or plain text with expression codes. Each row's content
 * gets new click and long-click listeners, and the row itself gets a ChatPanelHideListener. One
 * MediaPlayer is shared by all rows, so starting a voice stops whichever one is playing.
 */
package com.zaltetro.lib.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.text.Html;
import android.text.Spannable;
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

import com.zaltetro.lib.text.html.HtmlImageGetter;
import com.zaltetro.lib.text.html.HtmlTagHandler;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

/**
 * 聊天内容适配器
 *
 * 
 */
public class ChatAdapter extends BaseAdapter implements OnErrorListener{
	
	/**
	 * Must be a KFQChatActivity, since toggleSoftKeyboard casts it; the click listeners also use
	 * it to start activities.
	 */
	Context context;
		
    /**
     * Stored as passed, not copied; its elements are cast to KFQChatEntity.
     */
    private List messages = null;
    
    private LayoutInflater inflater;

	private MediaPlayer player;  //音频文件播放类

	public ChatAdapter(Context context, List messages) {

		this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        // The player exists from the start and reports errors to onError, which resets it so
        // playVoice can reuse it.
        player = new MediaPlayer();
        player.setOnErrorListener(this);
        
    }

	@Override
	public int getCount() {

		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns 1 when isSend is 1 and 0 otherwise; with two view types, a recycled row is only
	 * reused for a message of the same type, so a right layout, whose avatar is never looked up,
	 * is not handed a received message that sets the avatar.
	 */
	@Override
	public int getItemViewType(int position) {
		boolean isSent = ((KFQChatEntity) messages.get(position)).isSend() == 1;
		return isSent ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {

		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatViewHolder viewHolder;
		
		KFQChatEntity entity = (KFQChatEntity) messages.get(position);
        boolean isComMsg = (entity.isSend() == 0 ? true : false);
        
        if (convertView == null) {
        	
            if (isComMsg) {
            	
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_left"), null);                
                
            } else {
            	
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_right"), null);
                
            }
            
            viewHolder = new ChatViewHolder();            
        
            // Only left rows look up the avatar, so on right rows it stays null.
            if(isComMsg)
                viewHolder.avatar = (ImageView)convertView.findViewById(KFResUtil.getResofR(context).getId("iv_userhead"));

            viewHolder.sendTime = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));            
            viewHolder.nick = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
            viewHolder.content = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));           
            viewHolder.time = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_time"));  
            
            viewHolder.isLeft = isComMsg;
            
            convertView.setTag(viewHolder);
            
        } else {
        	
            viewHolder = (ChatViewHolder) convertView.getTag();
            
        }
        
        if(isComMsg){
        	
        	viewHolder.avatar.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_kefu_default_avatar"));

        }
        
        
        viewHolder.sendTime.setText(entity.getDate());
        
        viewHolder.nick.setText(entity.getNickname());
                
        //设置点击监听器
        viewHolder.content.setOnClickListener(new ChatMessageClickListener(this, entity));
        //设置长点击监听器
        viewHolder.content.setOnLongClickListener(new ChatLongClickListener(this));
        
        // Recycled rows keep the previous message's text, drawable and duration, so these are
        // cleared before the branch below sets only what its message needs.
        viewHolder.content.setText("");
        
        //清除图标
        viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);      
        viewHolder.time.setText("");

        // Tested first, so an img tag that also ends in ".png" is rendered as HTML, not loaded as
        // a local file.
        if(entity.getText().startsWith("<img")){
        	
        	Spanned s = Html.fromHtml(entity.getText(), new HtmlImageGetter(context, viewHolder.content), new HtmlTagHandler(context));

        	viewHolder.content.setText(s);

        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());  
        	
        }else if (entity.getText().endsWith(".jpg") 
        		|| entity.getText().endsWith(".jpeg")
        		|| entity.getText().endsWith(".png")
        		|| entity.getText().endsWith(".bmp")
        		|| entity.getText().endsWith(".gif")){
        	
			// The text is used as a local path; the thumbnail is asked for at 200 by 200 and shown
			// by an ImageSpan over the single space character, from index 0 to 1.
			Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);
        	
			ImageSpan imgSpan = new ImageSpan(context, bitmap);

			SpannableString spanString = new SpannableString(" ");
			spanString.setSpan(imgSpan, spanString.length() - 1, spanString.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        	
        	viewHolder.content.setText(spanString);
        	
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        				
		}else if(entity.getText().endsWith(".amr")){
    		
			if(isComMsg)
				viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0);
			else
				viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
	        
		
            // Shows the duration with a trailing double quote, so a time of 5 displays as 5".
            viewHolder.time.setText(entity.getTime() + "\"");

        } else if(entity.getText().startsWith("zaltetro_location:")){
			
    		viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_ic_common_def_map"), 0);
        	
        } else {
        	
            String content = entity.getText();
            // Matches appkefu_f000 through appkefu_f107; for example, appkefu_f012 matches but
            // appkefu_f108 does not. If getExpressionString throws, the error is only printed and
            // the content stays empty.
            String regex = "appkefu_f(?:0[0-9]{2}|10[0-7])";

        	try {
        		
        		SpannableString spannableString = KFExpressionUtil.getExpressionString(context, content, regex);
        		viewHolder.content.setText(spannableString);
        		
			} catch (Exception e) {

				e.printStackTrace();
			}        	
        	
        }
        
        //MARK: 点击之后取消弹出面板

        convertView.setOnClickListener(new ChatPanelHideListener(this));

		return convertView;
	}
	
	/**
	 * Stops current playback, then resets the player to the idle state that setDataSource needs,
	 * and prepares the file asynchronously for ChatVoicePreparedListener. Any exception, such as a
	 * bad path, is printed and no sound plays.
	 */
	void playVoice(String ImagePath){
		
		try {

			if(player == null){
				player = new MediaPlayer();
				player.setOnErrorListener(this);
			}
			
			if(player.isPlaying())
				player.stop();

			player.reset();
			player.setDataSource(ImagePath);
			
			player.setOnPreparedListener(new ChatVoicePreparedListener(this));
			
			player.prepareAsync();
			
		} catch (Exception e) {

			e.printStackTrace();

		}

	}
	
    /**
     * true toggles the soft input; false hides it from the window of the activity's focused view.
     * Both cases then show normalTypeButton and hide the other type button, the extension layout,
     * the page selector and the pager.
     */
    void toggleSoftKeyboard(boolean bShow){

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(bShow){
        	
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            
        } else {
        	
            imm.hideSoftInputFromWindow(((KFQChatActivity)context).getCurrentFocus().getWindowToken(), 0);  
            
        }
        
        //MARK:隐藏表情，p+等面板
        ((KFQChatActivity)context).normalTypeButton.setVisibility(View.VISIBLE);
        ((KFQChatActivity)context).focusedTypeButton.setVisibility(View.GONE);

        ((KFQChatActivity)context).extendFunsLayout.setVisibility(View.GONE);
        ((KFQChatActivity)context).pageSelectLayout.setVisibility(View.GONE);
        ((KFQChatActivity)context).viewPager.setVisibility(View.GONE);
		
    }

	/**
	 * Returning false makes MediaPlayer go on to call its completion listener, as the Android API
	 * defines.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		KFLog.dd("mediaplayer error what:" + what + " extra:" + extra);

		player.reset();
		return false;
	}
	

}
