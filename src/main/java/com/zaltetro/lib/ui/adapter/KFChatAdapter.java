/*
 * Turns a list of chat entities into ListView rows. Each entity's issend flag picks an outgoing or
 * incoming layout, and the content string picks the kind of row: an <img tag, a local picture
 * thumbnail, a voice clip, a robot menu with tappable questions, or text with emoticons and links.
 * getView reuses rows through ViewHolder tags and resets the shared views before binding each
 * entity. A single MediaPlayer and a single ChangeImage animator are shared by all rows, so one
 * clip plays and animates at a time. Robot menu taps go through CustomizedClickableSpan to KFAPIs
 * and back to the hosting KFChatActivity, which the context must be because it is cast to that
 * type.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.image.KFImageLoader;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the error listener so the adapter itself can reset the shared player when playback
 * fails.
 */
public class KFChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener{
	
    //为了定义不同的msgFromMessage和msgToMessage类型
    public interface MsgItemType{
    	/**
    	 * These values are also the view type indexes, so they must stay within 0 to
    	 * getViewTypeCount() - 1.
    	 */
    	public static final int IS_FROM_MESSAGE = 0, IS_TO_MESSAGE = 1; 
    }
    
	/**
	 * Holds the caller's list by reference, so changes the caller makes appear after
	 * notifyDataSetChanged.
	 */
	private List<KFChatEntity> m_messageRecords = null;
	private LayoutInflater m_inflater = null;
	private Context m_context = null;
	
	/**
	 * A null or blank URL means the avatar falls back to the per-agent or bundled image chosen in
	 * getView.
	 */
	private String m_kefuAvatarURL;
	private String m_userAvatarURL;
	
	private KFSettingsManager m_settingsManager = null;
	
	//播放音乐
	private MediaPlayer m_mediaPlayer = null;
	/**
	 * Animator for the clip that is playing now, or null when none is. The voice click handler
	 * compares its view to the tapped one to decide between stopping and switching.
	 */
	private ChangeImage m_changeVoiceImage = null;

	/**
	 * Passed with the workgroup name to every KFAPIs call made from robot menu taps.
	 */
	private String m_comId = null;
	private String m_workgroupName = null;
	
	public KFChatAdapter(Context context, String comId, String workgroupname, ArrayList<KFChatEntity> messageRecords, 
			String kefuAvatarURL, String userAvatarURL){
		m_context = context;
		
		m_comId = comId;
		m_workgroupName = workgroupname;
		
		m_messageRecords = messageRecords;
		m_kefuAvatarURL = kefuAvatarURL;
		m_userAvatarURL = userAvatarURL;
	
		m_inflater = LayoutInflater.from(context);
		
		// Created once here, and recreated by playMusic if releasePlayer has nulled it.
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setOnErrorListener(this);
		
		m_settingsManager = KFSettingsManager.getSettingsManager(context);
	}
	
	public int getCount(){
		return m_messageRecords.size();
	}
	
	public Object getItem(int location){
		return m_messageRecords.get(location);
	}

	public long getItemId(int position){
		return position;
	}
	
	//从不同聊天记录中判断一个聊天记录项
	public int getItemViewType(int position){
		// Only issend == 1 counts as outgoing; any other value is shown as an incoming message.
		KFChatEntity entity = m_messageRecords.get(position);
		boolean isSend = entity.getIssend()==1?true:false;
		if(!isSend){
			return MsgItemType.IS_FROM_MESSAGE;
		}else{
			return MsgItemType.IS_TO_MESSAGE;
		}		
	}
	
	//聊天记录项的类型数
	public int getViewTypeCount(){
		// Must equal the number of MsgItemType values, so ListView hands back a recycled view of
		// the matching layout.
		return 2;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		
		KFChatEntity entity  = this.m_messageRecords.get(position);
		
		KFChatEntity beforeEntity = null;
		// The previous entity is only used to decide whether to show a timestamp; the first row
		// has none and always shows its time.
		if (position > 0){
			beforeEntity = this.m_messageRecords.get(position - 1);
		}
		// Final copy so the resend dialog listener can read the entity bound at this call.
		final KFChatEntity fEntity = entity;
		
		boolean isSend = entity.getIssend()==1?true:false;
		
		ViewHolder viewHolder = null;
		// Recycled views come from the same view type, so their layout direction matches isSend.
		// Outgoing holders leave the nickname field null, and incoming holders leave the progress
		// bar and error icon null.
		if(convertView==null){
			
			if(isSend){
				convertView = m_inflater.inflate(KFResUtil.getResofR(this.m_context).getLayout("zaltetro_message_toitem"), null);
			}else{
				convertView = m_inflater.inflate(KFResUtil.getResofR(this.m_context).getLayout("zaltetro_message_fromitem"), null);
			}
			
			viewHolder = new ViewHolder();
			viewHolder.avatarImageView = (ImageView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_header"));
			viewHolder.timestampTextView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_timestamp_textview"));
			viewHolder.contentTextView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_content"));
			// Caps bubble width at 150 less than the screen width KFUtils reports; setMaxWidth
			// takes pixels.
			viewHolder.contentTextView.setMaxWidth(KFUtils.getScreenWidth(m_context) - 150);
								
			viewHolder.contentImageView = (ImageView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_content_image"));
		    viewHolder.contentVoiceTextView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_content_voice"));
		    viewHolder.voiceLengthTextView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_voice_length"));
		    
			viewHolder.isSend = isSend;
		    
			if(isSend){
				viewHolder.contentTextSendProgressBar = (ProgressBar)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_send_progress"));
				viewHolder.contentTextSendErrorImageView = (ImageView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_send_error"));
			}else{
				viewHolder.agentnicknameTextView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.m_context).getId("zaltetro_message_item_agentnickname"));
		    }			
			// Storing the holder as the tag lets recycled rows skip every findViewById lookup.
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		//点击消息发送状态失败图标，重新发送当前消息
		if(isSend){
			// Set on each bind so the listener captures the entity now shown, not the one the view
			// was first inflated for.
			viewHolder.contentTextSendErrorImageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Choosing OK asks the activity to send the same content again with the
					// original message id, session id and type.
					AlertDialog alertDialog = new AlertDialog.Builder(m_context)
					    .setMessage(KFResUtil.getResofR(KFChatAdapter.this.m_context).getString("zaltetro_robot_route_human_service"))
					    .setPositiveButton(KFResUtil.getResofR(KFChatAdapter.this.m_context).getString("zaltetro_ok"), new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((KFChatActivity)KFChatAdapter.this.m_context).sendMessage(fEntity.getContent(), fEntity.getMsgid(), 
										fEntity.getSessionid(), fEntity.getType());
							}					    	
					    })
					    .setNegativeButton(KFResUtil.getResofR(KFChatAdapter.this.m_context).getString("zaltetro_cancel"), null)
					    .create();
					alertDialog.show();
					
				}					
			});
		}
		
		//时间
		if (beforeEntity != null) {
			// A time label appears only when KFUtils.showTime judges the gap from the previous
			// message large enough.
			Boolean showTime = KFUtils.showTime(entity.getTimestamp(), beforeEntity.getTimestamp());
			if (showTime) {
				viewHolder.timestampTextView.setVisibility(View.VISIBLE);
				viewHolder.timestampTextView.setText(KFUtils.friendly_time(
						entity.getTimestamp(), this.m_context));
			} else {
				viewHolder.timestampTextView.setVisibility(View.GONE);
			}
		} else {
			viewHolder.timestampTextView.setVisibility(View.VISIBLE);
			viewHolder.timestampTextView.setText(KFUtils.friendly_time(
					entity.getTimestamp(), this.m_context));
		}
		
		//点击文字
		viewHolder.contentTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// For a local picture path, opens the full image only if the file still exists;
				// every tap then hides the keyboard, emotion panel and plus panel.
				if(entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") || entity.getContent().endsWith(".png") ||
						entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif")){
					File file = new File(entity.getContent());
					if(file.exists()){
						KFFileUtils.viewLargeImage(file, m_context);
					}

				}
				
				//隐藏键盘和表情
				KFUtils.showSysSoftKeybord(m_context, false);
				((KFChatActivity)m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity)m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			 }			
		});	
		
		//点击图片或表情
		viewHolder.contentImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				File imageFile = new File(entity.getContent());
				if(entity.getContent().startsWith("<img")){
					String urlString = entity.getContent().substring(10, entity.getContent().length()-2).trim();
					
					imageFile = KFImageLoader.getInstance(m_context).getImageFile(urlString);

				}

				if(imageFile.exists()){
					KFFileUtils.viewLargeImage(imageFile, m_context);
				}else{
					KFLog.d("imageFile not exist");
				}
				
				//隐藏键盘和表情
				KFUtils.showSysSoftKeybord(m_context, false);
				((KFChatActivity)m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity)m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			 }
		});
		
		viewHolder.contentVoiceTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Three cases: no clip active starts one, tapping the active view stops it and
				// returns early, tapping another view stops the old animation and starts a new
				// one. The first frame change comes after 500 ms.
				if(entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")){
					if(m_changeVoiceImage == null){
						m_changeVoiceImage = new ChangeImage((TextView) v,isSend,1);
						v.postDelayed(m_changeVoiceImage, 500);			
					}else{
						if(m_changeVoiceImage.getView().equals(v)){
							m_changeVoiceImage.stop();
							
							m_mediaPlayer.stop();
							
							m_changeVoiceImage = null;
							return;
						}else{
							m_changeVoiceImage.stop();
							m_changeVoiceImage = new ChangeImage((TextView) v,isSend,1);
							v.postDelayed(m_changeVoiceImage, 500);	
						}
					}		
					//播放音乐
					playMusic(entity.getContent());
				}
				
				//隐藏键盘和表情
				KFUtils.showSysSoftKeybord(m_context, false);
				((KFChatActivity)m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity)m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}
			
		});
		
		//长按文字
		viewHolder.contentTextView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				// Returning false leaves the long press unconsumed, so default handling continues.
				return false;
			 }			
		});
		
		//长按语音
		viewHolder.contentVoiceTextView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				return false;
			 }			
		});
		
		//点击头像
		viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
			 }			
		});
		
		// A non-blank configured URL wins for its own side, the agent URL for incoming rows and
		// the user URL for outgoing rows.
		if(!isSend && m_kefuAvatarURL!=null && m_kefuAvatarURL.trim().length()>0){
			KFImageLoader.getInstance(m_context).DisplayImage(m_kefuAvatarURL, viewHolder.avatarImageView, false);
			
		}else if(isSend && m_userAvatarURL!=null && m_userAvatarURL.trim().length()>0){
			KFImageLoader.getInstance(m_context).DisplayImage(m_userAvatarURL, viewHolder.avatarImageView, false);
		}
		
		// Only when the agent URL is null: named agents get their stored avatar from settings, and
		// the robot gets the bundled female icon.
		if(!isSend && !entity.getAgentname().equals(KFConstants.ZALTETRO_ROBOT_NAME) && m_kefuAvatarURL == null){			
			KFImageLoader.getInstance(m_context).DisplayImage(m_settingsManager.getAgentavatar(entity.getAgentname()), viewHolder.avatarImageView, false);
		    
		}else if(!isSend && m_kefuAvatarURL == null){
			viewHolder.avatarImageView.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_ic_sex_female"));

		}
		
		// Clears text, drawables and image first, because recycled rows still hold the previous
		// message and the robot path appends to the existing text.
		viewHolder.contentTextView.setText("");
		viewHolder.contentTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		viewHolder.contentImageView.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_favoritespic_pic"));
		
		viewHolder.voiceLengthTextView.setText("");
		
		if(!isSend){
			viewHolder.agentnicknameTextView.setText("");
			viewHolder.agentnicknameTextView.setText(m_settingsManager.getAgentnickname(entity.getAgentname()));
		}
				
		//开始设置TextView的内容
		viewHolder.contentTextView.setVisibility(View.VISIBLE);
		// Status 1 means sending and shows the spinner, 2 means sent and hides both, 3 means
		// failed and shows the error icon that opens the resend dialog.
		if(isSend && entity.getSendstatus()==1){ //发送中
			viewHolder.contentTextSendProgressBar.setVisibility(View.VISIBLE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.GONE);
		}else if(isSend && entity.getSendstatus()==2){ //发送成功
			viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.GONE);
			
		}else if(isSend && entity.getSendstatus()==3){ //发送失败
			viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
			viewHolder.contentTextSendErrorImageView.setVisibility(View.VISIBLE);
		}
		
		// Image and voice views start hidden; only the branch matching the content makes its own
		// views visible.
		viewHolder.contentImageView.setVisibility(View.GONE);
		viewHolder.contentVoiceTextView.setVisibility(View.GONE);
		viewHolder.voiceLengthTextView.setVisibility(View.GONE);
				
		//文字内容
		if(entity.getContent().startsWith("<img")){ //以"<img"开头，可判定为图片消息
			
			// The text bubble is hidden, and the image is loaded into the image view instead.
			viewHolder.contentTextView.setVisibility(View.GONE);
			viewHolder.contentImageView.setVisibility(View.VISIBLE);
			
			// Removes the fixed-width tag prefix and two-character suffix to leave the image URL.
			String urlString = entity.getContent().substring(10, entity.getContent().length()-2).trim();
			
			KFImageLoader.getInstance(m_context).DisplayImage(urlString, viewHolder.contentImageView, false);
			
	     }else if((entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") || entity.getContent().endsWith(".png") 
	    		 || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif")) ){
	    	
	    	// A local picture is shown inside the text view as an ImageSpan over one space
	    	// character, using a thumbnail rather than the full file.
	    	Bitmap thumBitmap = KFImageUtils.loadImgThumbnail(entity.getContent(), m_context);
	    	
	    	ImageSpan imageSpan = new ImageSpan(m_context, thumBitmap);
	    	SpannableString spannableString = new SpannableString(" ");
	    	spannableString.setSpan(imageSpan, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    	viewHolder.contentTextView.setText(spannableString);
	    	viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    }else if((entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav"))){ //语音消息
	    	// Voice rows hide the text bubble, and outgoing ones also hide the spinner, whatever
	    	// their send status.
	    	viewHolder.contentTextView.setVisibility(View.GONE);
	    	
	    	if(isSend){
	    		viewHolder.contentTextSendProgressBar.setVisibility(View.GONE);
	    	}
	    	
	    	viewHolder.contentVoiceTextView.setVisibility(View.VISIBLE);
	    	viewHolder.voiceLengthTextView.setVisibility(View.VISIBLE);
	    	
	    	//设置播放音频的图标
	    	if(!isSend){
	    		viewHolder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing"),0, 0, 0);
	    		if(entity.getVoicelength()!=null){
	    			// Width is 40 per second, capped at 300. For example, "5" gives 200, and "9"
	    			// gives 360, which becomes 300. Voicelength must be a decimal integer string
	    			// for parseInt.
	    			int width = 40*Integer.parseInt(entity.getVoicelength())>300?300:(40*Integer.parseInt(entity.getVoicelength()));
	    			viewHolder.contentVoiceTextView.setWidth(width);
	    			// Shows the length followed by a double quote, so "5" displays as 5".
	    			viewHolder.voiceLengthTextView.setText(entity.getVoicelength()+"\"");
	    		}
	    	}else{
	    		viewHolder.contentVoiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing"),0);
	    		if(entity.getVoicelength()!=null){
	    			int width = 40*Integer.parseInt(entity.getVoicelength())>300?300:(40*Integer.parseInt(entity.getVoicelength()));
	    			viewHolder.contentVoiceTextView.setWidth(width);
	    			viewHolder.voiceLengthTextView.setText(entity.getVoicelength()+"\"");
	    		}
	    	}
	    	
	    }else{
	    	// Drops the 14-character robot_message: prefix before parsing menu items.
	    	if(entity.getContent().startsWith("robot_message:")){
				final String tmpContentString = entity.getContent().substring(14);
	    		
	    		//自定义ClickableSpan,实现在TextView中点击某段文本
	    		
				Boolean matchFlagBoolean=false;
				int lastindex = 0;
		    	// Each match is digits, a colon, then a run of allowed characters, which include
		    	// spaces and CJK ideographs. For example, in "Pick:\n1:Price\n2:Refund", "1:Price"
		    	// matches and stops at the newline, and "Pick:\n" is plain text.
		    	Pattern pattern = Pattern.compile("[0-9]+:[0-9A-Za-z:/[-]_#[?][(),\"\"][“”（），、。？][ ][=][.][&][\\u4e00-\\u9fa5]]*");
				Matcher matcher = pattern.matcher(tmpContentString);
				while (matcher.find()) {
					matchFlagBoolean = true;
					
					// Always 0, so the clickable span covers the whole question text.
					int qidoffset = 0;
					String textBeforePattern = tmpContentString.substring(lastindex,matcher.start());
					// append works here because the text view was cleared to an empty string
					// earlier in this bind.
					viewHolder.contentTextView.append(textBeforePattern);
					
					String matchString = tmpContentString.substring(matcher.start(),matcher.end());
					// The id is the text before the first colon, and the question is everything
					// after it, including any later colons.
					String[] matParts = matchString.split(":");
					String pidString = matParts[0];
					
					String quesiton = matchString.substring(pidString.length()+1);
					ClickableSpan clickSpan = new CustomizedClickableSpan(pidString,quesiton);							
					SpannableString spanString = new SpannableString(quesiton);								
					spanString.setSpan(clickSpan, qidoffset, quesiton.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					viewHolder.contentTextView.append(spanString);							
					lastindex = matcher.end();								
				}
				
				// With no match, the whole stripped content is set as plain text.
				if(!(matchFlagBoolean)){
					viewHolder.contentTextView.setText(tmpContentString);
				}else{
					viewHolder.contentTextView.append(tmpContentString.substring(lastindex));
				}
				
			    // LinkMovementMethod is what lets the ClickableSpans receive taps.
			    viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    		
	    	}else{
	        	// CNtoFace turns the message into face names, which getExpressionString then swaps
	        	// for emoticon images.
	        	String emotionText = KFExpressionUtil.CNtoFace(m_context, entity.getContent());
	    		// Matches face names zaltetro_f000 to zaltetro_f099 and zaltetro_f100 to
	    		// zaltetro_f105, 106 names in all.
	    		String emotionString="zaltetro_f0[0-9]{2}|zaltetro_f10[0-5]";
	        	// If the conversion throws, the trace is printed and the bubble keeps the empty
	        	// text set earlier.
	        	try{
	        		SpannableString spannableString =
	        				KFExpressionUtil.getExpressionString(this.m_context, emotionText, emotionString);
	        		viewHolder.contentTextView.setText(spannableString);
	        	
	        	} catch (Exception e){
	        		e.printStackTrace();
	        	}
	        	
	        	//设置文本链接
	        	
	            viewHolder.contentTextView.setAutoLinkMask(0);
	            // Matches http and https URLs made of the listed characters. The transform filter
	            // returns the whole match, so each link target is the scheme string, then
	            // /?zaltetro_uid=, then the URL.
	            final Pattern pattern = Pattern.compile("(http|https)://[0-9A-Za-z:/[-]_#[?][=][.][&]]*");
	            final String scheme = String.format("%s/?%s=", KFUtils.getUrlScheme(m_context),"zaltetro_uid");
	            Linkify.addLinks(viewHolder.contentTextView, pattern, scheme, null, new Linkify.TransformFilter(){
	                 @Override
	                 public String transformUrl(Matcher match, String url) {
	                     return match.group(0);
	                 }
	             });
	            // TextView applies an auto-link mask when text is set, so this mask covers text
	            // set on this view afterwards.
	            viewHolder.contentTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS);
	    		
	    	}	    	
	    }
		
		// A tap anywhere on the row dismisses the keyboard and both input panels.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//隐藏键盘和表情
				KFUtils.showSysSoftKeybord(m_context, false);
				((KFChatActivity)m_context).m_emotionViewRelativeLayout.setVisibility(View.GONE);
				((KFChatActivity)m_context).m_plusViewLinearLayout.setVisibility(View.GONE);
			}			
		});
		
		return convertView;
		
	}	
	
	//创建一个实现了ClickableSpan的类,实现自己点击后的操作
    private class CustomizedClickableSpan extends ClickableSpan{
    	  /**
    	   * Menu id, compared as a string, so "1" and "01" take different branches.
    	   */
    	  String qid;
    	  /**
    	   * Question text, echoed into the chat when the id is sent to the robot.
    	   */
    	  String question;
    	  public CustomizedClickableSpan(String qid, String quesiton) {
    		  this.qid = qid;
    		  this.question = quesiton;
    	  }
    	  @Override
    	  public void updateDrawState(TextPaint ds) {
    		  // Draws the span in the paint's link color with an underline, so it looks like a
    		  // link.
    		  ds.setColor(ds.linkColor); 
    		  ds.setUnderlineText(true);
    	  }
    	  @Override
    	  public void onClick(View widget) {
    		  // "01" joins the robot chat and posts the default prompt, "02" joins a human session
    		  // under the user's nickname, "03" opens leave-message, and any other id asks the
    		  // robot for that answer.
    		  if(qid.equals("01")){
    			  KFAPIs.robotJoinChat(m_comId, m_workgroupName, m_context);
    			  // KFResUtil looks up the resource id by name, and Context.getString turns that
    			  // id into text.
    			  String getdefaultString = m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_robot_get_default"));
    			  ((KFChatActivity)m_context).appendMessage(getdefaultString,true);
    			  
    		  }else if(qid.equals("02")){
    			  //机器人转人工
    			  KFAPIs.joinChatSession(m_comId, m_workgroupName, XmppTag.getInstance(m_context).getNickname(), m_context);
    			  String isroutinghumanservice = m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_robot_is_routing_human_service"));
				  ((KFChatActivity)m_context).appendMessage(isroutinghumanservice,true);
    			  
    		  }else if(qid.equals("03")){
    			  ((KFChatActivity)m_context).goLeaveMessage();
    		  
    		  }else{
    		      KFAPIs.robotQueryAnswer(m_comId, m_workgroupName, qid, m_context);
  			      ((KFChatActivity)m_context).appendMessage(question,true);

    		  }

    	  } 	
    }
	
	/**
	 * Cached child views of one row, kept as the row's tag.
	 */
	static class ViewHolder{
		public TextView timestampTextView;
		public TextView contentTextView;
		public ImageView contentImageView;
		public ImageView avatarImageView;
		public boolean isSend = true; //是否是发送
		public TextView agentnicknameTextView;
		/**
		 * Only found for outgoing rows; null in incoming holders.
		 */
		public ProgressBar contentTextSendProgressBar; //发送进度
		public ImageView contentTextSendErrorImageView; //发送失败标志位
		public TextView contentVoiceTextView; //语音
		
		/**
		 * Shown only for voice rows; holds the length label.
		 */
		public TextView voiceLengthTextView; //语音长度
	 }
	
	 /**
	  * Animates a voice icon by cycling three frames once a second until stop is called, then
	  * restores the static icon.
	  */
	 private final class ChangeImage implements Runnable{
			private TextView mTextView;
			/**
			 * Frame counter. Starting at 1, (currentImg++) % 3 + 1 gives frames 2, 3, 1, 2 and so
			 * on.
			 */
			private int currentImg;
			private Boolean isSend;
			/**
			 * @param currentImg 开始动画的image的下标号
			 */
			ChangeImage(TextView tv, Boolean isTo, int currentImg){
				mTextView = tv;
				isSend = isTo;
				this.currentImg = currentImg;
			}
			
			public TextView getView(){
				return this.mTextView;
			}
			
			@Override
			public void run() {
				// Incoming icons sit on the left and outgoing ones on the right, matching the
				// layout set in getView.
				if(!isSend){
					mTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing_f"+((currentImg++)%3+1))
							, 0, 0, 0);
				}else{
					mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing_f"+((currentImg++)%3+1))
							, 0);
				}
				// Reposts itself, so the animation runs until stop removes the pending callback.
				mTextView.postDelayed(this, 1000);
			}	
			
			public void stop(){
				// Removes the queued frame before restoring the static icon, so no later frame
				// overwrites it.
				mTextView.removeCallbacks(this);
				if(!isSend){
					mTextView.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatfrom_voice_playing")
							, 0, 0, 0);
				}else{
					mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(m_context).getDrawable("zaltetro_chatto_voice_playing")
							, 0);
				}
			}
	 }
	 
	 /**
	  * Plays a local voice file asynchronously on the shared player. Finishing or failing stops
	  * and clears the active animator.
	  */
	 private void playMusic(String voiceFilePath){
	        try {
	        	
	        	// Rebuilds the player after releasePlayer has nulled it.
	        	if(m_mediaPlayer == null){
	        		m_mediaPlayer = new MediaPlayer();
	        		m_mediaPlayer.setOnErrorListener(this);
	        	}
	        	
	        	if(m_mediaPlayer.isPlaying()){
	        		m_mediaPlayer.stop();
	        	}

	        	// reset returns the player to the idle state, which setDataSource requires after
	        	// any earlier use.
	        	m_mediaPlayer.reset();
	        	m_mediaPlayer.setDataSource(voiceFilePath);
		        // Playback starts only once preparation completes; the completion listener is
		        // attached at that point.
		        m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		            @Override
		            public void onPrepared(MediaPlayer player) {
		                player.start();
		                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								if(null != m_changeVoiceImage){
									m_changeVoiceImage.stop();
									m_changeVoiceImage = null;
								}

							}
						});
		            }
		        });
		        // Prepares off the calling thread; onPrepared runs later and starts the clip.
		        m_mediaPlayer.prepareAsync();
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            // On a failed setup, stops the animation so the icon does not keep cycling with no
	            // sound.
	            if(null != m_changeVoiceImage){
	            	m_changeVoiceImage.stop();
	            	m_changeVoiceImage = null;
	            }
	        }
	}

	// The screen calls this as it closes, so a voice stops and the player's native resources go.
	public void releasePlayer() {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.release();
			// Nulling the field lets playMusic create a fresh player if a clip is tapped again.
			m_mediaPlayer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		KFLog.d("mediaplayer error what:" + what + " extra:" + extra);
        // reset puts the player back in the idle state, so the next playMusic call can set a new
        // source.
        m_mediaPlayer.reset();
		// Returning false reports the error as unhandled; per the Android API, MediaPlayer then
		// calls the completion listener if one is set.
		return false;
	}
	

}
