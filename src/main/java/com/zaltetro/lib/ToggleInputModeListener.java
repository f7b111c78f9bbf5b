/*
 * Flips the chat input between voice and text mode on each click, using activity.recording as the
 * mode flag. It shows either the voice button or the text bar and hides the other. It also swaps
 * the mode button's image by resource name.
 */
package com.zaltetro.lib;

import android.view.View;

class ToggleInputModeListener implements View.OnClickListener {

        final ChatActivity activity;

        ToggleInputModeListener(ChatActivity chatActivity) {
            activity = chatActivity;
        }

		public void onClick(View view) {
             if(activity.recording)
             {
                 activity.voiceButton.setVisibility(View.GONE);
                 activity.bottomLayout.setVisibility(View.VISIBLE);
                 // The flag flips together with the views, so the next click takes the other
                 // branch.
                 activity.recording = false;
                 activity.popUpButton.setImageResource(ResourceHelper.getInstance(activity).getResId("zaltetro_chatting_setmode_msg_btn"));
             }
             else
             {
                 activity.voiceButton.setVisibility(View.VISIBLE);
                 activity.bottomLayout.setVisibility(View.GONE);

                 activity.popUpButton.setImageResource(ResourceHelper.getInstance(activity).getResId("zaltetro_chatting_setmode_voice_btn"));

                 activity.recording = true;
             }
         }
     }
