/*
 * Toggles the chat input between two modes on each click, flipping ctx.voiceMode and swapping the
 * toggle button's drawable to match. Both branches then show inputPanel and hide voicePanel, so
 * those two panels end in the same state whichever mode is chosen.
 */
package com.zaltetro.lib.ui.activity;

import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * 发言方式（文本、语音）点击
 */
class ChatModeClickListener implements OnClickListener{

	final KFQChatActivity ctx;
	ChatModeClickListener(KFQChatActivity context) {
		ctx = context;
	}

	@Override
	public void onClick(View view) {
		// With voiceMode true, the keyboard is shown, the edit text takes focus, textInputView is
		// hidden and voiceInputView is shown. The other branch hides the keyboard and does the
		// reverse.
		if (ctx.voiceMode) {  // To text mode
            KFQChatActivity.setKeyboardShown(ctx, true);
            ctx.inputEditText.setFocusableInTouchMode(true);
            ctx.inputEditText.requestFocus();
            
            ctx.textInputView.setVisibility(View.GONE);
            ctx.voiceInputView.setVisibility(View.VISIBLE);
            
            ctx.voiceMode = false;
            ctx.modeToggleButton.setImageResource(KFResUtil.getResofR(ctx).getDrawable("zaltetro_chatting_setmode_msg_btn"));       
        } else { // To voice mode
            KFQChatActivity.setKeyboardShown(ctx, false);
            
            // voiceView is hidden only when it is currently shown.
            if(ctx.voiceView.isShown())
            	ctx.voiceView.setVisibility(View.GONE);
            
            ctx.textInputView.setVisibility(View.VISIBLE);
            ctx.voiceInputView.setVisibility(View.GONE);
            
            ctx.modeToggleButton.setImageResource(KFResUtil.getResofR(ctx).getDrawable("zaltetro_chatting_setmode_voice_btn"));
            ctx.voiceMode = true;
        }
        
        ctx.inputPanel.setVisibility(View.VISIBLE);
        ctx.voicePanel.setVisibility(View.GONE);
	}
	
}
