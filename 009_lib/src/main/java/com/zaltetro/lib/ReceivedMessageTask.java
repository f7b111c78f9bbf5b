package com.zaltetro.lib;

import android.os.Vibrator;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

class ReceivedMessageTask implements Runnable {
	private final Message message;
	final ChatMessageRouter router;

	ReceivedMessageTask(final ChatMessageRouter router, final Message message) {
		this.router = router;
		this.message = message;
	}
	
	public void run() {
		final ChatMessage chatMessage = new ChatMessage();
		chatMessage.setTime(Utils.getCurrentTime());
		chatMessage.setFrom(StringUtils.parseName(this.message
				.getFrom()));
		chatMessage.setType(0);
		
		final String s = this.message.getBody().trim();
		Log.d(ChatViewActivity.TAG, s);
		if (s.startsWith("http") && s.endsWith(".amr")) {
			Log.d(ChatViewActivity.TAG, this.message.getBody() + " 语音");
			final String[] split2 = s.split("/");
			final String s2 = split2[split2.length - 1];
			String path;
			if (s.endsWith(".amr")) {
				path = StorageUtils.getVoicePath(s2);
			} else {
				path = StorageUtils.getPicturePath(s2);
			}
			Log.d(ChatViewActivity.TAG, "filename: " + path);
			this.router.holder.activity.downloadVoice(path,
					s);
			ChatHistoryDao.getInstance(
					this.router.holder.activity.getApplicationContext())
					.insertMessage(StringUtils.parseName(this.message.getFrom()),
							s2, 0);
			chatMessage.setContent(s2);
		} else if (s.startsWith("<img")) {
			ChatHistoryDao.getInstance(
					this.router.holder.activity.getApplicationContext())
					.insertMessage(StringUtils.parseName(this.message.getFrom()),
							s, 0);
			chatMessage.setContent(s);
		} else {
			ChatHistoryDao.getInstance(
					this.router.holder.activity.getApplicationContext())
					.insertMessage(this.router.holder.activity.peerName,
							this.message.getBody(), 0);
			chatMessage.setContent(this.message.getBody());
		}

		this.router.holder.activity.messages.add(chatMessage);
		this.router.holder.activity.adapter
				.notifyDataSetChanged();
		this.router.holder.activity.listView
				.setSelection(this.router.holder.activity.listView.getCount() - 1);
		this.router.holder.activity.vibrator = ((Vibrator) this.router.holder.activity
				.getSystemService("vibrator"));
		this.router.holder.activity.vibrator.vibrate(
						new long[] { 100L, 400L }, -1);
		
	}
}
