/*
 * Feeds a ListView from a shared list of ChatMessage objects, inflating a left layout for received
 * messages and a right one for others, and reusing rows through a ChatViewHolder kept in the view
 * tag. getView chooses how to render from the content text: an HTML img tag, an image file name,
 * an .amr voice clip, or plain text with expression codes. Taps on the content reach
 * VoicePlayClickListener, which calls back into playVoice and toggleSoftInput, so all rows share
 * one MediaPlayer.
 */
package com.zaltetro.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.service.ExpressionSpanParser;
import com.zaltetro.lib.service.ImageTagHandler;
import com.zaltetro.lib.service.MyImageGetter;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

	private final static String TAG = ChatMessageAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Held by reference: callers add to this list and then call notifyDataSetChanged, and every
	 * element must be a ChatMessage.
	 */
	private List messages = null;
	private MediaPlayer player;
	private LayoutInflater inflater;

	public ChatMessageAdapter(Context context, List messages) {
		player = new MediaPlayer();
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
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
	 * Type 1 gives view type 1 and any other type gives 0; both stay below getViewTypeCount, so
	 * recycled rows keep a matching layout.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage message = (ChatMessage) messages.get(position);
		boolean toCome = (message.getType() == 1 ? false : true);// 消息类型toCome=true产生收到的消息
		if (toCome)
			return 0;
		else
			return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;// 收到和发出
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatMessage message = (ChatMessage) messages.get(position);

		boolean isLeftSend = (message.getType() == 0 ? true : false);// 消息类型isLeftSend=true为收到的消息

		ChatViewHolder holder = null;
		if (convertView == null) {// 如果视图不存在，则创建视图
			if (isLeftSend)// 消息类型，产生收到的消息的视图
			{
				convertView = inflater.inflate(ResourceUtils.getInstance(context).getLayoutId(
						"zaltetro_chatting_item_msg_text_left"), null);

			} else// 产生发出的消息的视图
			{
				convertView = inflater.inflate(ResourceUtils.getInstance(context).getLayoutId(
						"zaltetro_chatting_item_msg_text_right"), null);
			}
			holder = new ChatViewHolder();// 创建视图管理器

			holder.tvSendTime = (TextView) convertView.findViewById(ResourceUtils.getInstance(context).getId("tv_sendtime"));
			holder.tvUserName = (TextView) convertView.findViewById(ResourceUtils.getInstance(context).getId("tv_username"));
			holder.tvContent = (TextView) convertView.findViewById(ResourceUtils.getInstance(context).getId("tv_chatcontent"));
			holder.tvTime = (TextView) convertView.findViewById(ResourceUtils.getInstance(context).getId("tv_time"));
			holder.isLeftSend = isLeftSend;// 消息是否是收到的消息还是发出的消息
			convertView.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}
		holder.tvSendTime.setText(message.getTime());


		// The listener, text and drawables are reset on every bind because a recycled row may
		// still hold the previous message's click target, image or voice icon.
		holder.tvContent.setOnClickListener(new VoicePlayClickListener(this, message));
		holder.tvContent.setText("");
		holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		if (message.getContent().startsWith("<img")) {

	        Spanned spanned = Html.fromHtml(message.getContent(), new MyImageGetter(context, holder.tvContent),
	                new ImageTagHandler(context));

	        holder.tvContent.setText(spanned);
	        holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		} 
		else if (message.getContent().contains(".jpg") ||
				message.getContent().contains(".jpeg") ||
				message.getContent().contains(".png") ||
				message.getContent().contains(".bmp") ||
				message.getContent().contains(".gif") )
		{

			// Content containing an image extension anywhere, such as a path ending in ".png", is
			// loaded as a local bitmap.
			Log.d(TAG, message.getContent());
			Bitmap bitmap = ImageUtils.loadBitmap(message.getContent());
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
            
            // The single space gives the ImageSpan one character to replace, so the span runs from
            // 0 to 1.
            SpannableString spanString = new SpannableString(" ");
            spanString.setSpan(imageSpan, spanString.length() - 1, spanString
                    .length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.tvContent.setText(spanString);
            holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (message.getContent().contains(".amr"))
		{
			// Voice clips show no text, only a right-side icon chosen by which side the bubble is
			// on.
			if (isLeftSend)// 消息类型，产生收到的消息的视图
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,ResourceUtils.getInstance(context).getDrawableId("zaltetro_chatfrom_voice_playing"), 0 );
			else
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,ResourceUtils.getInstance(context).getDrawableId("zaltetro_chatto_voice_playing"), 0 );	
		}
		else
		{
			String content = message.getContent();
			// Matches the codes appkefu_f000 to appkefu_f099 and appkefu_f100 to appkefu_f107, 108
			// codes in all.
			String regExp = "appkefu_f0[0-9]{2}|appkefu_f10[0-7]";
			SpannableString spannable;
			try {
				spannable = ExpressionSpanParser.getExpressionString(context, content, regExp);
				holder.tvContent.setText(spannable);
			} catch (Exception e) {
				// If parsing fails, the row stays blank from the earlier setText("").
				e.printStackTrace();
			}
		}
		return convertView;// 返回视图

	}

	/**
	 * Stops any clip in progress and resets the player before setting the new source, as
	 * MediaPlayer requires; a missing or unreadable file is only printed.
	 */
	void playVoice(String amrFilePath) {
		try {

			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
			player.setDataSource(amrFilePath);
			player.prepare();
			player.start();
			player.setOnCompletionListener(new VoiceCompletionListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hiding uses the focused view's window token, so the context must be a ChatViewActivity that
	 * has a focused view.
	 */
	void toggleSoftInput(boolean show) {

		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			// 隐藏软键盘
			inputMethodManager.hideSoftInputFromWindow(((ChatViewActivity) context)
					.getCurrentFocus().getWindowToken(), 0);
		}

	}

}
