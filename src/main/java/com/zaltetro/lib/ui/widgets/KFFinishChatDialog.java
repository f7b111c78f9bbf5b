/*
 * Dialog offering three ways out of a chat: close the session, leave it, or cancel. onCreate
 * registers each button with this dialog as listener. onClick compares the clicked view's id with
 * ids resolved by name and always dismisses. For close or leave it then calls the matching method
 * on the owning chat activity.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

public class KFFinishChatDialog extends KFBaseDialog implements View.OnClickListener {

	public KFFinishChatDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_finishchat"));
		
		// The context is cast to KFChatActivity on click, so a close or leave press from any other
		// context fails with a ClassCastException.
		m_Context = context;
		
	}
	
	private Context m_Context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ids are resolved by name at runtime; if the layout lacks one of these ids, findViewById
		// returns null and the setOnClickListener call below throws.
		Button closeChatButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_close_chat"));
		Button leaveChatButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_leave_chat"));
		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
		
		closeChatButton.setOnClickListener(this);
		leaveChatButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);	
		
	}
	

	@Override
	public void onClick(View v) {		
		
		// The ids are looked up again on every click rather than kept from onCreate.
		if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_close_chat"))
		{
			dismiss();
			
			((KFChatActivity) m_Context).closeChatSession();
		}
		else if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_leave_chat"))
		{
			dismiss();
			
			((KFChatActivity) m_Context).leaveChatSession();
		}
		else if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"))
		{
			dismiss();
		}
		
	}

}
