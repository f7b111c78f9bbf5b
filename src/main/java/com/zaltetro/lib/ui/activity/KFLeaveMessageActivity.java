/*
 * Collects a message the user leaves for a company workgroup: a mobile number, free-text content
 * and a reply preference. submit() checks the number against isMobileNO and requires non-blank
 * content before passing everything to KFAPIs.leaveMessage, along with the comId and workgroup
 * name taken from the launching intent. Each exit path in this class goes through myfinish, which
 * returns RESULT_OK with an "ismessageleaved" flag telling the caller whether a message was sent.
 * The radio group listener keeps m_replyTypeString in step with the checked button, so the code
 * sent is whichever button was last checked.
 */
package com.zaltetro.lib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KFLeaveMessageActivity extends KFBaseActivity implements View.OnClickListener{

	private String m_comId;
	private String m_workgroupName;
	
	/**
	 * Starts false and becomes true only after submit() has handed the message to KFAPIs; myfinish
	 * reports it to the caller.
	 */
	private Boolean m_isMessageLeaved = false;
	
	private EditText m_contentEditText;
	private EditText m_mobileEditText;
	private Button m_submitButton;
	
	/**
	 * Reply code sent with the message: "0" for SMS, "1" for telephone, "2" for none; it stays "0"
	 * until the group reports a change.
	 */
	private String m_replyTypeString = "0";
	
	private RadioGroup m_replyTypeGroup;
	private RadioButton m_replySMSRadioButton;
	private RadioButton m_replyTelRadioButton;
	private RadioButton m_replyNoneRadioButton;
	
    /**
     * Maps the checked button's id to its reply code; an id matching none of the three buttons
     * leaves the previous code in place.
     */
    private RadioGroup.OnCheckedChangeListener mReplyTypeRadioGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {   
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	if(checkedId == m_replySMSRadioButton.getId()){
        		m_replyTypeString = "0";
        	}
        	else if(checkedId == m_replyTelRadioButton.getId()){
        		m_replyTypeString = "1";
        	}
        	else if(checkedId == m_replyNoneRadioButton.getId()){
        		m_replyTypeString = "2";
        	}
        }   
    }; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfleave_message"));
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		
		m_submitButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_submit_btn"));	
		m_submitButton.setOnClickListener(this);	
		
		m_mobileEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_mobile_value"));	
		
		m_contentEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_content_value"));	
		
		m_replyTypeGroup = (RadioGroup) findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_reply_type_value"));
		m_replySMSRadioButton = (RadioButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_reply_type_sms"));
		m_replyTelRadioButton = (RadioButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_reply_type_telephone"));
		m_replyNoneRadioButton = (RadioButton)findViewById(KFResUtil.getResofR(this).getId("zaltetro_leavemsg_reply_type_none"));
		
		m_replyTypeGroup.setOnCheckedChangeListener(mReplyTypeRadioGroupChangeListener);
		
		// getStringExtra gives null when the launcher did not supply an extra, and that null is
		// passed on unchanged to leaveMessage.
		m_comId = getIntent().getStringExtra("comId");
		m_workgroupName = getIntent().getStringExtra("workgroupname");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
		{
			myfinish();
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_leavemsg_submit_btn"))
		{
			submit();
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press closes the screen; repeat events from holding
		// the key do not call myfinish again.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			myfinish();
		}
		return false;
	}
	
    /**
     * Sets RESULT_OK even when nothing was sent, so the caller must read "ismessageleaved" rather
     * than the result code.
     */
    private void myfinish() {
    	Intent intent = new Intent();
    	intent.putExtra("ismessageleaved", m_isMessageLeaved);
		setResult(RESULT_OK, intent);
		finish();
    }
    
    /**
     * Validates the number first, then the content; only when both pass is the message sent, the
     * flag set and the screen closed, otherwise a toast explains the problem and the screen stays
     * open for correction.
     */
    private void submit(){

		String phoneNum = m_mobileEditText.getText().toString();
		String content = m_contentEditText.getText().toString();
		
		if(isMobileNO(phoneNum))
		{
			// trim() makes whitespace-only content count as empty.
			if(content.trim().length() > 0){
				
				KFAPIs.leaveMessage(this,m_comId, m_workgroupName, phoneNum, content, m_replyTypeString);
				
				// Set as soon as leaveMessage returns; the outcome of that call is not checked
				// here.
				m_isMessageLeaved = true;
				
				Toast.makeText(this, KFResUtil.getResofR(this).getString("zaltetro_leavemsg_submited"), Toast.LENGTH_SHORT).show();
				
				myfinish();
			}
			else{
				Toast.makeText(this, KFResUtil.getResofR(this).getString("zaltetro_content_null"), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(this, KFResUtil.getResofR(this).getString("zaltetro_mobileformat_wrong"), Toast.LENGTH_SHORT).show();
		}  	
    }
    
	/**
	 * Accepts exactly eleven digits: a three-digit prefix starting 13, 14, 15, 17 or 18, then
	 * eight more digits. After 15 the class [^4,\D] allows any digit except 4. For example
	 * "13800000000" matches, "15400000000" fails, and "+8613800000000" or a number with spaces
	 * fails because matches() must cover the whole string.
	 */
	public static boolean isMobileNO(String mobiles){
		Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}	

}
