/*
 * Menu dialog for a long-pressed chat message, with copy, delete and cancel buttons. The
 * constructor stores the message index and an image-or-audio flag. onClick uses the flag to choose
 * which chat activity method receives the index, after dismissing the dialog.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

public class KFLongPressMsgDialog extends KFBaseDialog implements View.OnClickListener {


	/**
	 * The index is passed unchanged to the activity, and isImageAmr is autoboxed into the Boolean
	 * field.
	 */
	public KFLongPressMsgDialog(Context context, int index, boolean isImageAmr) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_longpressmsg"));
		
		m_Context = context;
		m_index = index;
		m_isImageAmrBoolean = isImageAmr;
		
	}
	
	private Context m_Context;
	private int m_index;
	private Boolean m_isImageAmrBoolean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button copyButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_copy"));
		Button deleteButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_delete"));
		Button cancelButton = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
		
		copyButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);		
		// When the flag is true the copy button is hidden, so copyMsgRecord is only reached for
		// messages flagged false.
		if(m_isImageAmrBoolean)
			copyButton.setVisibility(View.GONE);
	}
	

	@Override
	public void onClick(View v) {
		
		
		if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_copy"))
		{			
			dismiss();
			((KFChatActivity) m_Context).copyMsgRecord(m_index);
		}
		else if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_delete"))
		{
			dismiss();
			// Deletion has two routes: flagged messages go to deleteImageAmrMsgRecord and all
			// others to deleleMsgRecord, each with the index given to the constructor.
			if(m_isImageAmrBoolean)
				((KFChatActivity) m_Context).deleteImageAmrMsgRecord(m_index);
			else
				((KFChatActivity) m_Context).deleleMsgRecord(m_index);
		}
		else if(v.getId() == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"))
		{
			// Cancel only closes the dialog and leaves the message untouched.
			dismiss();
		}
		
	}

}
