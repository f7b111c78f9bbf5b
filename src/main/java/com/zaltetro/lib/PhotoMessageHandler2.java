/*
 * Receives the path of a picked or taken picture as msg.obj with what 1. If the extension maps to
 * "photo", it stores the path as an outgoing message for the current contact. It then appends the
 * entry to the chat list and scrolls to the end.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PhotoMessageHandler2 extends Handler {

        final ChatActivity activity;

        PhotoMessageHandler2(ChatActivity chatActivity) {
            activity = chatActivity;
        }

         @Override
         public void handleMessage(Message msg) {
             // Messages with a null obj, such as those SendMessageTask sends, are skipped.
             if (msg.what == 1 && msg.obj != null)
             {
                 String theLarge = (String)msg.obj;

                 Log.d(ChatActivity.TAG, "theLarge:" + theLarge);

                 String mediatype = MediaTypeMap.getMediaType( FileExtension.getFileExtension(theLarge)  );
                 if("photo".equals(mediatype))
                 {
                     Log.d(ChatActivity.TAG, "photo");

                     MessageManager manager = MessageManager.getInstance(activity.getApplicationContext());
                     // Type 1 marks the row as sent by the user, matching setType(1) below.
                     manager.saveMessage(activity.contactName, theLarge, 1);

                     ChatMessage chat = new ChatMessage();
                     // The displayed time comes from a separate getCurrentTime call from the one
                     // saveMessage stores.
                     chat.setTime(Utils.getCurrentTime());
                     chat.setSender("我");
                     chat.setType(1);
                     chat.setContent(theLarge);

                     activity.messages.add(chat) ;

                     activity.messageAdapter.notifyDataSetChanged();
                     activity.listView.setSelection(activity.listView.getCount() - 1);
                 }
                 else
                     Log.d(ChatActivity.TAG, "not photo");
             }
         }
     }
