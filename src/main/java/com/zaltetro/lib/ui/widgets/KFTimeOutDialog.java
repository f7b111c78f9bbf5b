/*
 * Shows a request-timeout dialog that lets the user request service again or cancel the request,
 * and passes the choice to the hosting KFChatActivity through requestAgain or cancelRequest.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/**
 * 服务请求超时对话框，提示用户重新请求服务，或者取消服务请求
 *
 */
public class KFTimeOutDialog extends KFBaseDialog implements View.OnClickListener{

	private Context m_Context;
	
	public KFTimeOutDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_timeout"));
		
		// Kept so onClick can cast it to KFChatActivity, so the context given must be that
		// activity.
		m_Context = context;
		
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        Button button1 = (Button)findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again"));
        Button button2 = (Button)findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again")) {// 重新请求
			
			// Dismiss is called before the activity is told, and the cancel branch follows the
			// same order.
			this.dismiss();
			
			((KFChatActivity)m_Context).requestAgain();
			
		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {// 取消请求
			
			this.dismiss();
			
			((KFChatActivity)m_Context).cancelRequest();
		}
	}
}
