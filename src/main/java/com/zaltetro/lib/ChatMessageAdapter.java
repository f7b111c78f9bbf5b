/*
 * Binds a list of ChatMessage objects to chat rows. Type 0 uses the left layout with the sender's
 * name, and other types use the right layout with a fixed label. Content containing ".amr" shows
 * only a voice icon, content with an image extension is decoded into an image span, and other
 * content is text whose expression codes go through ExpressionSpanner. Each row's content view
 * gets a click listener that is handed the adapter, so it can play audio through playAudio and its
 * single shared MediaPlayer.
 */
package com.zaltetro.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.service.ExpressionSpanner;

import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
	private final static String TAG = ChatMessageAdapter.class
			.getSimpleName();

	private LayoutInflater inflater;

	/**
	 * Raw list; each element is cast to ChatMessage when it is read, so it must hold only
	 * ChatMessage objects.
	 */
	private List messages;

	private Context context;

	/**
	 * One player for all rows, so starting a clip stops whichever clip is playing.
	 */
	private MediaPlayer player = new MediaPlayer();

	public ChatMessageAdapter(Context context, List messages) {
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int arg0) {
		return messages.get(arg0);
	}

	public long getItemId(int arg0) {
		// The position doubles as the id, so ids shift when messages are inserted ahead of others.
		return arg0;
	}

	/**
	 * Maps type 1 to view type 1 and every other type to 0, so the list hands getView recycled
	 * rows of the matching layout.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage entity = (ChatMessage) messages.get(position);
		boolean isLeft = entity.getType() == 1 ? false : true;
		return isLeft == true ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two, one for each of the left and right row layouts.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		ChatMessage entity = (ChatMessage) messages.get(position);
		boolean isLeft = entity.getType() == 0 ? true : false;
		// A row is inflated only when no recycled view is offered; a recycled view brings its
		// holder back through the tag.
		if (convertView == null) {
			if (isLeft)
				convertView = inflater.inflate(ResourceHelper.getInstance(context).getLayoutId(
						"zaltetro_chatting_item_msg_text_left"), null);
			else {
				convertView = inflater.inflate(ResourceHelper.getInstance(context).getLayoutId(
						"zaltetro_chatting_item_msg_text_right"), null);
			}
			// The holder caches the four text views, so recycled rows skip the id lookups.
			viewHolder = new ViewHolder();
			viewHolder.sendTimeView = (TextView) convertView
					.findViewById(ResourceHelper.getInstance(context).getViewId("tv_sendtime"));
			viewHolder.userNameView = (TextView) convertView
					.findViewById(ResourceHelper.getInstance(context).getViewId("tv_username"));
			viewHolder.contentView = (TextView) convertView
					.findViewById(ResourceHelper.getInstance(context).getViewId("tv_chatcontent"));
			viewHolder.timeView = (TextView) convertView
					.findViewById(ResourceHelper.getInstance(context).getViewId("tv_time"));
			viewHolder.isLeft = isLeft;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.sendTimeView.setText(entity.getTime());

		// 加载表情解析
		// 首先判断是否为文件
		if (entity.getContent().contains(".amr")) {
			// A voice message shows no text, only a playing icon at the right of the text, with a
			// different drawable for each side.
			viewHolder.contentView.setText("");
			if (isLeft) {
				viewHolder.contentView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								ResourceHelper.getInstance(context).getDrawableId(
										"zaltetro_chatfrom_voice_playing"), 0);
			} else {
				viewHolder.contentView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								ResourceHelper.getInstance(context).getDrawableId(
										"zaltetro_chatto_voice_playing"), 0);
			}
		} else if (entity.getContent().contains(".jpg")
				|| entity.getContent().contains(".jpeg")
				|| entity.getContent().contains(".png")
				|| entity.getContent().contains(".bmp")
				|| entity.getContent().contains(".gif")) {
			Log.d(TAG, entity.getContent());

			// Image content is taken as a file path and decoded with 200 by 200 as the requested
			// size; when decoding returns null, the path itself is shown as text.
			Bitmap bitmap = ImageUtils.decodeScaledFile(entity.getContent(),
					200, 200);
			if (bitmap != null) {
				ImageSpan span = new ImageSpan(context, bitmap);
				// A one-character string carries the image span, so the row shows just the
				// picture.
				SpannableString spanStr = new SpannableString(" ");
				spanStr.setSpan(span, spanStr.length() - 1, spanStr.length(), 17);
				viewHolder.contentView.setText(spanStr);
			} else {
				viewHolder.contentView.setText(entity.getContent());
			}
			// Clears any voice icon left on a recycled row.
			viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
		} else {
			// Plain text is set first, so the row still shows it if expression parsing throws
			// below.
			viewHolder.contentView.setText(entity.getContent());
			viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
			viewHolder.timeView.setText("");

			String contentText = entity.getContent();
			// Matches zaltetro_f000 through zaltetro_f099 and zaltetro_f100 through zaltetro_f107,
			// 108 codes in all.
			String pattern = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]";
			try {
				SpannableString ss = ExpressionSpanner.buildExpressionText(
						context, contentText, pattern);

				viewHolder.contentView.setText(ss);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Attached to every row, text rows included; the listener gets the adapter so it can call
		// playAudio.
		viewHolder.contentView.setOnClickListener(new VoicePlayClickListener(
				this, entity));
		if (isLeft) {
			viewHolder.userNameView.setText(entity.getSender());
		} else {
			viewHolder.userNameView.setText("我");
		}
		return convertView;
	}

	/**
	 * Stops any clip that is playing, then resets the player to clear the old source before the
	 * new one is set and prepared synchronously. Any failure is printed and the clip is skipped.
	 */
	final void playAudio(String filePath) {
		try {
			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
			player.setDataSource(filePath);
			player.prepare();
			player.start();
			player.setOnCompletionListener(new PlaybackCompletionListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
