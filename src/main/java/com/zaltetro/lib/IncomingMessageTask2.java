/*
 * Turns one received chat message into a stored and displayed incoming entry on the handler's
 * thread. If the body is an http URL ending in a known voice or image extension, it is reduced to
 * its file name. That name and the URL go to the activity's uploadFile, and the name is saved
 * under the sender. Any other body is saved verbatim under the activity's current contact. Either
 * way the entry joins the shared message list, the list scrolls to the end and the phone vibrates.
 */
package com.zaltetro.lib;

import android.app.Service;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import org.jivesoftware.smack.util.StringUtils;

class IncomingMessageTask2 implements Runnable{
	final ChatMessageListener listener;
	
	private final org.jivesoftware.smack.packet.Message message;

	IncomingMessageTask2(ChatMessageListener chatMessageListener,	org.jivesoftware.smack.packet.Message messages) {
		listener = chatMessageListener;
		message = messages;
	}
	
	@Override
	public void run() {
        ChatMessage chat = new ChatMessage();
        chat.setTime(Utils.getCurrentTime());
        chat.setSender( StringUtils.parseName(message.getFrom()) );
        // Type 0 marks the entry as received; outgoing photo entries use 1.
        chat.setType(0);
        // A message without a body is dropped before anything is stored or shown.
        if (message.getBody() == null) return;
        String body = message.getBody().trim();
        
        // The extension test is case-sensitive, so a URL ending in .JPG is treated as plain text.
        if(body.startsWith("http") && (body.endsWith(".amr") || body.endsWith(".jpg") || body.endsWith(".jpeg") || body.endsWith(".png") || body.endsWith(".bmp") || body.endsWith(".gif")))
        {
            Log.d(ChatActivity.TAG, message.getBody() + " 语音 or 图片");
            
            String[] tmparray = body.split("/");
            String filename = Environment.getExternalStorageDirectory()+"/" + tmparray[tmparray.length -1];
            String pathwithoutext = tmparray[tmparray.length -1];
            Log.d(ChatActivity.TAG, "filename: " + filename);
            
            listener.host.activity.uploadFile(filename, body);
            
            MessageManager manager = MessageManager.getInstance(listener.host.activity.getApplicationContext());
            manager.saveMessage(StringUtils.parseName(message.getFrom()), pathwithoutext, 0);
            
            chat.setContent(pathwithoutext);
        }
        else
        {
        
            MessageManager manager = MessageManager.getInstance(listener.host.activity.getApplicationContext());
            // The untrimmed body is stored here, while the URL test above used the trimmed form.
            manager.saveMessage(listener.host.activity.contactName, message.getBody(), 0);
            
            chat.setContent( message.getBody() );
        }
        
        listener.host.activity.messages.add(chat);
        listener.host.activity.messageAdapter.notifyDataSetChanged();
        // Scrolls to the newly added last row.
        listener.host.activity.listView.setSelection(listener.host.activity.listView.getCount()-1);
        
        listener.host.activity.vibrator = (Vibrator)listener.host.activity.getSystemService(Service.VIBRATOR_SERVICE);
    	long[] pattern = {100, 400}; 
    	// The pattern waits 100 ms, then vibrates for 400 ms. Repeat index -1 plays it once.
    	listener.host.activity.vibrator.vibrate(pattern, -1);
	}
}
