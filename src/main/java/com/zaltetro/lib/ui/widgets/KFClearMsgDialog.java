/*
 * Confirmation dialog for clearing the chat's message history, built on a layout resolved by name.
 * onCreate registers this dialog as the click listener of both buttons, and onClick tells them
 * apart by comparing the clicked view's id with ids resolved by name.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

public class KFClearMsgDialog extends KFBaseDialog implements View.OnClickListener{
	
	/**
	 * Kept so onClick can reach the chat activity; the cast there needs this context to be a
	 * KFChatActivity.
	 */
	private Context  m_Context;

	public KFClearMsgDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_clearmsg"));
		
		this.m_Context=context;
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button clearOkButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok"));
		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
			
		clearOkButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
			
	}
	
	

	@Override
	public void onClick(View v) {
		
		if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok"))
		{
			// The dialog closes first and then the activity clears its records; the cancel branch
			// only closes the dialog.
			dismiss();
			
			((KFChatActivity) m_Context).clearMsgRecords();
		
		}
		else if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"))
		{
			dismiss();
		}
		
		
	}

}
