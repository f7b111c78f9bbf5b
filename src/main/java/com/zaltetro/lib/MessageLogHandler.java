/*
 * The only effect is a debug log line for messages whose what equals 1; every other message is
 * ignored.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MessageLogHandler extends Handler {

        final ChatActivity activity;

        MessageLogHandler(ChatActivity chatActivity) {
            activity = chatActivity;
        }

         public void handleMessage(Message msg)
         {
             if (msg.what == 1)
             {
                 Log.d(ChatActivity.TAG, "msg.what == 1");
             }
         }
     }
