/*
 * Receives an image path as a what == 1 message, as PickPictureThread sends. When the path's
 * extension maps to "photo", it stores the path for the peer and appends it to the on-screen list
 * as a sent entry of type 1.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PhotoMessageHandler extends Handler
{
	final ChatViewActivity activity;

    PhotoMessageHandler(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void handleMessage(Message message)
    {
        // A what of 1 with a null obj is ignored, so only messages carrying a path go on.
        if(message.what == 1 && message.obj != null)
        {
            String theLarge = (String)message.obj;
            Log.d(ChatViewActivity.TAG, (new StringBuilder("theLarge:")).append(theLarge).toString());
            String extension = FileExtension.getFileExtension(theLarge);
            if("photo".equals(MediaTypeMap.getMediaType(extension)))
            {
                Log.d(ChatViewActivity.TAG, "photo");
                // The database save comes first, and the list entry mirrors it with the same path
                // as its content.
                MessageManager.getInstance(activity.getApplicationContext()).saveMessage(activity.peerName, theLarge, 1);
                
                ChatMessage chatmessage = new ChatMessage();
                chatmessage.setTime(Utils.getCurrentTime());
                chatmessage.setSender("\u6211");
                chatmessage.setType(1);
                chatmessage.setContent(theLarge);
                activity.messages.add(chatmessage);
                activity.messageAdapter.notifyDataSetChanged();
                // Scrolls to the row just added.
                activity.messageListView.setSelection(activity.messageListView.getCount() - 1);
            } else
            {
                Log.d(ChatViewActivity.TAG, "not photo");
            }
        }
    }
}
