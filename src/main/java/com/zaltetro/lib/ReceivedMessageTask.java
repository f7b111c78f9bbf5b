/*
 * Turns one incoming XMPP message into a received (type 0) ChatMessage, saves it through
 * MessageManager, appends it to the activity's list, scrolls to it and vibrates. A body that is an
 * http URL ending in .amr is downloaded into the voice directory and is saved and shown by file
 * name only. A body starting with "<img" is kept as it is, and any other text is saved under the
 * activity's peerName.
 */
package com.zaltetro.lib;

import android.os.Vibrator;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

class ReceivedMessageTask implements Runnable {
	private final Message message;
	final ChatViewMessageListener router;

	ReceivedMessageTask(final ChatViewMessageListener router, final Message message) {
		this.router = router;
		this.message = message;
	}
	
	public void run() {
		final ChatMessage chatMessage = new ChatMessage();
		chatMessage.setTime(Utils.getCurrentTime());
		chatMessage.setSender(StringUtils.parseName(this.message
				.getFrom()));
		chatMessage.setType(0);
		
		// The trimmed body drives the type checks and the URL and img content, but plain text is
		// saved and shown untrimmed from getBody.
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
			this.router.owner.activity.downloadFileInBackground(path,
					s);
			MessageManager.getInstance(
					this.router.owner.activity.getApplicationContext())
					.saveMessage(StringUtils.parseName(this.message.getFrom()),
							s2, 0);
			chatMessage.setContent(s2);
		} else if (s.startsWith("<img")) {
			MessageManager.getInstance(
					this.router.owner.activity.getApplicationContext())
					.saveMessage(StringUtils.parseName(this.message.getFrom()),
							s, 0);
			chatMessage.setContent(s);
		} else {
			MessageManager.getInstance(
					this.router.owner.activity.getApplicationContext())
					.saveMessage(this.router.owner.activity.peerName,
							this.message.getBody(), 0);
			chatMessage.setContent(this.message.getBody());
		}

		this.router.owner.activity.messages.add(chatMessage);
		this.router.owner.activity.messageAdapter
				.notifyDataSetChanged();
		this.router.owner.activity.messageListView
				.setSelection(this.router.owner.activity.messageListView.getCount() - 1);
		this.router.owner.activity.vibrator = ((Vibrator) this.router.owner.activity
				.getSystemService("vibrator"));
		// The pattern {100, 400} waits 100 ms and then vibrates for 400 ms; -1 means it does not
		// repeat.
		this.router.owner.activity.vibrator.vibrate(
						new long[] { 100L, 400L }, -1);
		
	}
}
