/*
 * Switches the chat input between text and hold-to-record modes on each click. The holdToRecord
 * flag decides whether the record button or the bottom bar is shown and which mode icon
 * popUpButton gets, and then the flag is flipped.
 */
package com.zaltetro.lib;

import android.view.View;

class ModeToggleListener
    implements android.view.View.OnClickListener
{
	final ChatViewActivity activity;

    ModeToggleListener(ChatViewActivity appkefuchatviewactivity)
    {
       activity = appkefuchatviewactivity;
    }

    public void onClick(View v)
    {
        // The flag is read before it is flipped, so each click reverses the previous mode.
        if(activity.holdToRecord)
        {
            activity.recordButton.setVisibility(View.GONE);
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.holdToRecord = false;
            activity.popUpButton.setImageResource(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_chatting_setmode_msg_btn"));
        } else
        {
            activity.recordButton.setVisibility(View.VISIBLE);
            activity.bottomBar.setVisibility(View.GONE);
            activity.popUpButton.setImageResource(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_chatting_setmode_voice_btn"));
            activity.holdToRecord = true;
        }
    }
}
