/*
 * Turns one received XMPP message into a ChatMessage of type 0, stores it through MessageManager
 * and shows it. A trimmed body that starts with http and ends in a voice or image extension starts
 * a background download and is stored by its local file name. Any other body is stored as text.
 * The activity is reached through owner.owner, and afterwards the list scrolls to the newest row
 * and the device vibrates.
 */
package com.zaltetro.lib;

import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

class IncomingMessageTask
    implements Runnable
{
	final ChatViewMessageListener owner;
    private final Message message;

    IncomingMessageTask(ChatViewMessageListener chatviewmessagelistener, Message message1)
    {
    	owner = chatviewmessagelistener;
        message = message1;
    }

    public void run()
    {
        ChatMessage chatmessage = new ChatMessage();
        chatmessage.setTime(Utils.getCurrentTime());
        chatmessage.setSender(StringUtils.parseName(message.getFrom()));
        chatmessage.setType(0);
        
        
        // A message with no body is dropped before anything is saved or shown.
        if(message.getBody() == null)
            return;
        String msg = message.getBody().trim();
        // The match is case-sensitive on the trimmed body, so ".JPG", or any text after the
        // extension, falls through to the plain-text branch.
        if(msg.startsWith("http") && (msg.endsWith(".amr") || msg.endsWith(".jpg") || msg.endsWith(".jpeg") || msg.endsWith(".png") || msg.endsWith(".bmp") || msg.endsWith(".gif")))
        {
        	Log.d(ChatViewActivity.TAG, (new StringBuilder(String.valueOf(message.getBody()))).append(" \u8BED\u97F3 or \u56FE\u7247").toString());
            // The last path segment becomes the file name; a body ending in "/x/v.amr" gives
            // "v.amr" and a full path of the external storage directory plus "/v.amr".
            String tmp[] = msg.split("/");
            String filename = (new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory()))).append("/").append(tmp[tmp.length - 1]).toString();
            // 语音只存文件名，不带路径
            String filename2 = tmp[tmp.length - 1];
            Log.d(ChatViewActivity.TAG, (new StringBuilder("filename: ")).append(filename).toString());
            
            
            // Both branches download to the full external-storage path.
            owner.owner.activity.downloadFileInBackground(filename, msg);
            if(msg.endsWith(".amr"))
            {
                // Voice rows keep only the bare name, which VoicePlayClickListener later prefixes
                // with the external storage directory; image rows keep the full path.
                MessageManager.getInstance(owner.owner.activity.getApplicationContext()).saveMessage(StringUtils.parseName(message.getFrom()), filename2, 0);
                chatmessage.setContent(filename2);
            } else
            {
                MessageManager.getInstance(owner.owner.activity.getApplicationContext()).saveMessage(StringUtils.parseName(message.getFrom()), filename, 0);
                chatmessage.setContent(filename);
            }
        } else
        {
            // Text is saved under peerName, while media is saved under the sender parsed from the
            // from address.
            MessageManager.getInstance(owner.owner.activity.getApplicationContext()).saveMessage(owner.owner.activity.peerName, message.getBody(), 0);
            chatmessage.setContent(message.getBody());
        }
        
        owner.owner.activity.messages.add(chatmessage);
        owner.owner.activity.messageAdapter.notifyDataSetChanged();
        // Selecting count - 1 scrolls to the row just added.
        owner.owner.activity.messageListView.setSelection(owner.owner.activity.messageListView.getCount() - 1);
        owner.owner.activity.vibrator = (Vibrator)owner.owner.activity.getSystemService("vibrator");
        // The pattern waits 100 ms and then vibrates for 400 ms; a repeat index of -1 plays it
        // once.
        long pattern[] = {
            100L, 400L
        };
        owner.owner.activity.vibrator.vibrate(pattern, -1);
    }
}
