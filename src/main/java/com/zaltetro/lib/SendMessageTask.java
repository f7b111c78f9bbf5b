/*
 * Runs activity.downloadFile on a worker thread, then sends a message with what 1 and a null obj
 * to the given handler.
 */
package com.zaltetro.lib;

import android.os.Handler;
import android.os.Message;

class SendMessageTask extends Thread {

         final ChatActivity activity;

         private final String name;
         private final String content;
         private final Handler handler;

         SendMessageTask(ChatActivity chatActivity, String s, String s1, Handler handler1) {
             super();
             activity = chatActivity;
             name = s;
             content = s1;
             handler = handler1;
         }

         @Override
         public void run() {
             Message msg = new Message();
             // The message is sent only after downloadFile returns; if it throws, the handler
             // receives nothing.
             activity.downloadFile(name, content);
             msg.what = 1;
             msg.obj = null;
             handler.sendMessage(msg);
         }
     }
