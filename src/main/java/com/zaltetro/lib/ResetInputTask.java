/*
 * Hides the too-short hint and the popup and clears voiceTooShort. That lets a later ShowVoiceTask
 * switch to the recording hint again.
 */
package com.zaltetro.lib;

import android.view.View;

class ResetInputTask implements Runnable {

         final ChatActivity activity;

         ResetInputTask(ChatActivity chatActivity) {
             activity = chatActivity;
         }

         @Override
         public void run()
         {
             activity.voiceTooShortHint.setVisibility(View.GONE);
             activity.popupView.setVisibility(View.GONE);
             activity.voiceTooShort = false;
         }
     }
