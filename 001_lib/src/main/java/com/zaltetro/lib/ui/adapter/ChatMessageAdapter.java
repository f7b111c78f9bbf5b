/*
 * Binds a list of chat messages to ListView rows. It picks a left or right row layout from each
 * message's send flag and shows the text as HTML with images, a local picture thumbnail, a
 * voice-note icon, a map icon or plain text with pattern-matched spans. Each bind gives the row
 * fresh click and long-click listeners tied to its message. The adapter owns one MediaPlayer for
 * voice playback, and same-package listeners reach the private playAudio and toggleInputPanel
 * through the static bridge methods at the bottom. toggleInputPanel casts the context to
 * KFChatActivity, so the adapter must be built with that activity for it to run.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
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
import android.widget.TextView;

import com.zaltetro.lib.text.html.KFImageGetter;
import com.zaltetro.lib.text.html.KFLinkTagHandler;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSLog;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter implements
		OnErrorListener {
	private LayoutInflater inflater;
	private List<KFChatEntity> messages = null;
	Context context;
	/**
	 * Created in the constructor and reused for every clip; playAudio makes a new one only if this
	 * field is null.
	 */
	private MediaPlayer player = null;  

	public ChatMessageAdapter(Context context, List<KFChatEntity> messages) {
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);

		player = new MediaPlayer();
		player.setOnErrorListener(this);
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int i) {
		return messages.get(i);
	}

	/**
	 * The position doubles as the id, so ids shift when messages are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 1 for isSend() == 1 and type 0 otherwise. ListView recycles rows per type, so a
	 * convertView handed back normally has the same layout as the row being bound.
	 */
	public int getItemViewType(int position) {
		KFChatEntity entity = messages.get(position);
		// 判断消息是接收的还是发送的
		boolean isMsgFrom = entity.isSend() == 1;
		if (!isMsgFrom) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;// 两种
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final KFChatEntity entity = messages.get(position);
		// 判断消息是接收的还是发送的
		boolean isMsgFromV2 = entity.isSend() == 0; // 是否靠左边显示

		ChatViewHolder viewHolder = null;
		// A holder is built only when inflating; a recycled row keeps the side it was inflated
		// with, as recorded in isLeft.
		if (convertView == null) {
			// 不同的需要发送或者接收布局
			if (isMsgFromV2) {
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_left"),
						null);
			} else {
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_right"),
						null);

			}

			viewHolder = new ChatViewHolder();
			viewHolder.sendTimeView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));
			viewHolder.userNameView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
			viewHolder.contentView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));
			viewHolder.timeView = (TextView) convertView
					.findViewById(KFResUtil.getResofR(context).getId("tv_time"));
			viewHolder.isLeft = isMsgFromV2;

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChatViewHolder) convertView.getTag();
		}
		
		viewHolder.sendTimeView.setText(entity.getDate());		
		// New listeners are made on every bind, because a recycled row would otherwise still act
		// on the message it showed before.
		viewHolder.contentView.setOnClickListener(new MessageClickListener(this, entity));
		viewHolder.contentView.setOnLongClickListener(new MessageLongClickListener(this, entity));
		
		// Clears leftovers from a recycled row; without this a text message could keep the
		// previous row's voice or map icon.
		viewHolder.contentView.setText("");
		viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Branches are tried in order, so an "<img" HTML message whose text also ends in ".jpg" is
		// parsed as HTML. The suffix checks are case-sensitive, so "photo.JPG" falls through to
		// the plain-text branch.
		if(entity.getText().startsWith("<img"))
		{
			
		    KFSLog.d("image:"+entity.getText());  
			
			// Html.fromHtml asks KFImageGetter for each img source and passes unknown tags to
			// KFLinkTagHandler; LinkMovementMethod then makes link spans clickable.
			Spanned span = Html.fromHtml(entity.getText(), new KFImageGetter(context,viewHolder.contentView), new KFLinkTagHandler(context));
			
			viewHolder.contentView.setText(span);
			viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		    
		}else if (entity.getText().endsWith(".jpg")||entity.getText().endsWith(".jpeg")||entity.getText().endsWith(".png")||entity.getText().endsWith(".bmp")||entity.getText().endsWith(".gif")) {
			KFSLog.d("jpg:"+entity.getText());
			
			// The message text is used as a local file path and a thumbnail is requested at 200 by
			// 200.
			Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);
			
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
	        SpannableString spannableString = new SpannableString(" ");// 用一个空格占位显示图片
	        // On the one-character string the span covers index 0 to 1, so the image takes the
	        // place of the space.
	        spannableString.setSpan(imageSpan, spannableString.length() - 1,
	                spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	        
	        viewHolder.contentView.setText(spannableString);
	        viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		
		} else if(entity.getText().endsWith(".amr")){  
			KFSLog.d("amr:"+entity.getText());
	        
	        // Voice notes show no text, only an icon on the right edge, chosen by row side: the
	        // "chatfrom" icon for left rows and the "chatto" icon for right rows.
	        if(isMsgFromV2)
	        {
	        	viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0);  
	        }else
	        {
	        	viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);  
	        }
	    }else if(entity.getText().startsWith("zaltetro_location:"))   
		{
	    	KFSLog.d("zaltetro_location: "+entity.getText());
	    	
	    	// Location messages likewise show no text, just the map icon.
	    	int drawableId = KFResUtil.getResofR(context).getDrawable("zaltetro_ic_common_def_map"); 
	    	
	    	viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);  
	
	            
		}else
		{
			String content = entity.getText();      
			// Matches "appkefu_f0" plus two digits (appkefu_f000 to appkefu_f099) or f100 to f107.
			// For "hi appkefu_f012", only the last token matches, and KFExpressionUtil builds the
			// displayed spannable from the text and this pattern.
			String regex = "appkefu_f0[0-9]{2}|f10[0-7]";  
			try {  
			    SpannableString spannableString = KFExpressionUtil.getExpressionString(context, content, regex);    
			    viewHolder.contentView.setText(spannableString); 
			} catch (Exception e) {  
			    e.printStackTrace();  
			}  			
		}
		

		
		convertView.setOnClickListener(new ItemClickListener(this));

		return convertView;  
	}
	
	/**
	 * Stops any clip in progress, then resets to the idle state so setDataSource is legal again.
	 * prepareAsync returns at once and notifies PlayerPreparedListener when ready. Any exception,
	 * such as one from a bad path, is printed and swallowed, and no clip plays.
	 */
	private void playAudio(String path) { 

        try {  
        	if (player == null) { 
        		player = new MediaPlayer();
        		player.setOnErrorListener(this);
        	}
        	
        	if(player.isPlaying()) 
        	{ 
        		player.stop(); 
        	}        	
        	
        	player.reset();
        	player.setDataSource(path);  
            
            player.setOnPreparedListener(new PlayerPreparedListener(this)); 
            player.prepareAsync();
            
        } catch (Exception e) {
        	e.printStackTrace();  
        }  
    }  
    
    /** 
     * 隐藏或显示软键盘 
     *  
     * @param isshow 是否显示
     */  
    private void toggleInputPanel(boolean isshow) {  
        // When isshow is true, toggleSoftInput flips the keyboard instead of forcing it open. When
        // false, the keyboard is hidden using the window token of the chat activity's focused
        // view. In both cases the activity's normal type button is shown and the focused one is
        // hidden.
        InputMethodManager im = (InputMethodManager) context  
                .getSystemService(Context.INPUT_METHOD_SERVICE);  
        if (isshow) {  
            im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
        } else {  
            im.hideSoftInputFromWindow(((KFChatActivity) context)  
                    .getCurrentFocus().getWindowToken(), 0);  
        }          
 
        ((KFChatActivity)context).typeNormalButton.setVisibility(View.VISIBLE);
        ((KFChatActivity)context).typeFocusedButton.setVisibility(View.GONE);
    }  
    
    @Override  
    public boolean onError(MediaPlayer mp, int what, int extra) {  
        KFSLog.d("mediaplayer error what:"+what+" extra:"+extra);  
        player.reset();                   
        return false;  
    } 

    // 供同包的监听器调用私有的播放方法
    static void playAudioFor(ChatMessageAdapter adapter, String path) {
        adapter.playAudio(path);
    }

    // 供同包的监听器调用私有的软键盘切换方法
    static void toggleInputPanelFor(ChatMessageAdapter adapter, boolean isshow) {
        adapter.toggleInputPanel(isshow);
    }
    
}
