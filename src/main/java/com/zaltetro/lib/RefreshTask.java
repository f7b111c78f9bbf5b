/*
 * Calls activity.stopVoiceRecording when run, so stopping can be posted to a handler or delayed.
 */
package com.zaltetro.lib;

class RefreshTask implements Runnable {

        final ChatActivity activity;

        RefreshTask(ChatActivity chatActivity) {
            activity = chatActivity;
        }

         @Override
         public void run() {
             activity.stopVoiceRecording();
         }
     }
