/*
 * Adapts a list of KFMUCChatEntity to group chat rows, with a left layout and avatar for received
 * messages (isSend 0) and a right layout otherwise. getView renders each message by its text: HTML
 * image tags, local image files as 200 by 200 thumbnails, .amr clips as a voice icon, location
 * markers as a map icon, or text with expression codes. Bubble clicks, long clicks and row clicks
 * go to listener objects that receive this adapter, through which they can reach the
 * package-private playVoice and toggleSoftKeyboard. One MediaPlayer serves every row.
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

import com.zaltetro.lib.image.HtmlImageGetter;
import com.zaltetro.lib.image.HtmlTagHandler;
import com.zaltetro.lib.ui.activity.KFMUCChatActivity;
import com.zaltetro.lib.ui.entity.KFMUCChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

/**
 * 群聊天内容适配器
 *
 */
public class MucChatAdapter extends BaseAdapter implements OnErrorListener{

	Context context;
    /**
     * Raw List whose elements each accessor casts to KFMUCChatEntity. It is kept by reference, so
     * changes need notifyDataSetChanged.
     */
    private List messages = null;
    
    private LayoutInflater inflater;
	
	private MediaPlayer player;  //音频文件播放类
	
	public MucChatAdapter(Context context, List messages) {
		this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        // Created up front with this adapter as the error listener. playVoice recreates it only if
        // the field is null.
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
	
	@Override
	public int getItemViewType(int position) {
		// isSend 1 gives type 1 and any other value gives type 0. ListView recycles convertViews
		// only within a type, and getViewTypeCount returns 2 to match.
		boolean isSent = ((KFMUCChatEntity) messages.get(position)).isSend() == 1;
		return isSent ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {

		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MucViewHolder viewHolder;
		
		KFMUCChatEntity entity = (KFMUCChatEntity) messages.get(position);
        // isSend 0 is a received message, shown on the left with an avatar.
        boolean isComMsg = (entity.isSend() == 0 ? true : false);
        
        if (convertView == null) {
        	
            if (isComMsg) {
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_left"), null);
            } else {
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_muc_chatting_item_text_right"), null);
            }
            
            viewHolder = new MucViewHolder();            
        
            // Only left rows look up an avatar, so avatar stays null in right rows and is set
            // below only when isComMsg.
            if(isComMsg)
                viewHolder.avatar = (ImageView)convertView.findViewById(KFResUtil.getResofR(context).getId("iv_userhead"));

            viewHolder.sendTime = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));            
            viewHolder.nick = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
            viewHolder.content = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));           
            viewHolder.time = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_time"));  
            
            viewHolder.isLeft = isComMsg;
            
            convertView.setTag(viewHolder);
            
        } else {
        	
            viewHolder = (MucViewHolder) convertView.getTag();
            
        }
        
        if(isComMsg){
        	
        	viewHolder.avatar.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_panel_friendcard_icon"));

        }
               
        viewHolder.sendTime.setText(entity.getTime());
                
        viewHolder.nick.setText(entity.getNick());
                
        //设置点击监听器
        viewHolder.content.setOnClickListener(new MucMessageClickListener(this, entity));
        //设置长点击监听器
        viewHolder.content.setOnLongClickListener(new MucLongClickListener(this));
        
        // Text and compound drawables are cleared before a branch is chosen, because a recycled
        // row may still show another message's content or voice icon.
        viewHolder.content.setText("");
        
        //清除图标
        viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);      
        
        // Branch order matters: text starting with "<img" is rendered as HTML even if it ends in
        // an image extension.
        if(entity.getMsg().startsWith("<img")){
        	
        	Spanned s = Html.fromHtml(entity.getMsg(), new HtmlImageGetter(context, viewHolder.content), new HtmlTagHandler(context));

        	viewHolder.content.setText(s);

        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        	
        }else if (entity.getMsg().endsWith(".jpg") 
        		|| entity.getMsg().endsWith(".jpeg")
        		|| entity.getMsg().endsWith(".png")
        		|| entity.getMsg().endsWith(".bmp")
        		|| entity.getMsg().endsWith(".gif")){
        	
			// The message is read as a local file path, and the thumbnail is bounded to 200 by
			// 200.
			Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getMsg(), 200, 200);
        	
			ImageSpan imgSpan = new ImageSpan(context, bitmap);

			// The ImageSpan covers the single space, [0, 1), and draws the bitmap in its place.
			SpannableString spanString = new SpannableString(" ");
			spanString.setSpan(imgSpan, spanString.length() - 1, spanString.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        	
        	viewHolder.content.setText(spanString);
        	
        	viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
        				
		}else if(entity.getMsg().endsWith(".amr")){
    		
			// Voice rows show no text, only an icon on the bubble's right, chosen by direction.
			if(isComMsg)
				viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("chatfrom_voice_playing"), 0);
			else
				viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("chatto_voice_playing"), 0);
	        
		} else if(entity.getMsg().startsWith("zaltetro_location:")){
			
    		viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("ic_common_def_map"), 0);
        	
        } else {
        	
            String content = entity.getMsg();
            // Matches "zaltetro_f0" plus two digits, or "zaltetro_f100" through "zaltetro_f107".
            // If parsing throws, the bubble stays empty from the reset above.
            String regex = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]";

        	try {
        		
        		SpannableString spannableString = KFExpressionUtil.getExpressionString(context, content, regex);
        		viewHolder.content.setText(spannableString);
        		
			} catch (Exception e) {
				
				e.printStackTrace();
			}        	
        	
        }

        //MARK: 点击之后取消弹出面板
        convertView.setOnClickListener(new MucPanelHideListener(this));

		return convertView;
	}
	
	/**
	 * ImagePath is handed to setDataSource as the audio source. A playing clip is stopped and the
	 * player reset to idle before the new source is set, and MucVoicePreparedListener receives the
	 * player once prepareAsync finishes. Exceptions are only printed.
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
			
			player.setOnPreparedListener(new MucVoicePreparedListener(this));
			
			player.prepareAsync();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * true toggles the soft keyboard, so a keyboard already shown gets hidden. false hides it
	 * through the focused view's window, and the cast requires a KFMUCChatActivity context.
	 */
	void toggleSoftKeyboard(boolean bShow){

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(bShow){

            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        } else {

            View focus = ((KFMUCChatActivity)context).getCurrentFocus();
            // With no focused view there is no window token to pass, so nothing is hidden.
            if(focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

        }

    }
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// reset puts the player back to idle so the next playVoice can set a source. Returning
		// false leaves the error unhandled.
		player.reset();
		return false;
	}

}
