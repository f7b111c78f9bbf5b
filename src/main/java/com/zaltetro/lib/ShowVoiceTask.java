/*
 * Swaps the loading hint for the recording hint unless voiceTooShort is set. ResetInputTask clears
 * that flag.
 */
package com.zaltetro.lib;

import android.view.View;

class ShowVoiceTask implements Runnable {

        final ChatActivity activity;

        ShowVoiceTask(ChatActivity chatActivity) {
            activity = chatActivity;
        }

        @Override
        public void run()
        {
            // While the flag is set, both hints stay as they are.
            if(!activity.voiceTooShort)
            {
                activity.voiceLoadingHint.setVisibility(View.GONE);
                activity.voiceRecordingHint.setVisibility(View.VISIBLE);
            }
        }
    }
