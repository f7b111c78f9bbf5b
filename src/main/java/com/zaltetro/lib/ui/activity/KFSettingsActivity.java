/*
 * Settings screen for one company workgroup, whose comId and name come from the launching intent.
 * Clearing message records asks for confirmation first. On OK it calls KFAPIs.clearMessageRecords
 * and sets m_doClearMessage, which both the title-bar back button and the hardware back key return
 * to the caller as the "doclear" extra with RESULT_OK. The support button starts hidden; when
 * clicked it opens KFWebBrowserActivity with a fixed title and address.
 */
package com.zaltetro.lib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

public class KFSettingsActivity extends KFBaseActivity implements View.OnClickListener{

	private String m_comId;
	private String m_workgroupName;
	
	private Button m_clearMessageButton;
	private Button m_supportButton;
	
	/**
	 * False until the user confirms clearing; once true it stays true for the life of this screen.
	 */
	private Boolean m_doClearMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfsettings"));
		
		m_comId = getIntent().getStringExtra("comId");
		m_workgroupName = getIntent().getStringExtra("workgroupname");
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		
		m_clearMessageButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_clear_message_records"));	
		m_clearMessageButton.setOnClickListener(this);
		
		m_supportButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_support"));	
		m_supportButton.setOnClickListener(this);
		m_supportButton.setVisibility(View.GONE);
		m_supportButton.setText("示例服务商(support.vendor.example)技术支持");
		
		m_doClearMessage = false;
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
		{
			Intent intent = new Intent();
			intent.putExtra("doclear", m_doClearMessage);
			setResult(RESULT_OK, intent);
			finish();
		}
		else if(id == KFResUtil.getResofR(this).getId("zaltetro_clear_message_records")){
			clear_message_records();
		}
		else if(id == KFResUtil.getResofR(this).getId("zaltetro_support")){
			goto_zaltetro_website();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press is handled, giving the same result intent as
		// the title-bar back button.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			Intent intent = new Intent();
			intent.putExtra("doclear", m_doClearMessage);
			setResult(RESULT_OK, intent);
			finish();
		}
		return false;
	}
	
	
	
	/**
	 * Nothing is cleared until the user presses the positive button; cancel passes a null
	 * listener, so the dialog closes and the flag keeps its value.
	 */
	public void clear_message_records() {
		
		new AlertDialog.Builder(this,3)
		.setMessage(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_settings_clearmessge_asure")))
		.setPositiveButton(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_ok")),
		new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog,
		   int which) {
			 // The flag is set before the clear call, so the caller is told "doclear" true even if
			 // the user confirms more than once.
			 m_doClearMessage = true;
			 KFAPIs.clearMessageRecords(m_comId, m_workgroupName, KFSettingsActivity.this);
		 }
		})
		.setNegativeButton(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_cancel")), null).create().show();
	}
	

	/**
	 * Passes "ismenu" true along with the title and url extras; this screen stays underneath the
	 * browser screen, so going back from the browser returns here.
	 */
	private void goto_zaltetro_website(){
		Intent intent = new Intent(this, KFWebBrowserActivity.class);
		intent.putExtra("ismenu", true);
		intent.putExtra("title", "示例服务商");
		intent.putExtra("url", "http://support.vendor.example");
		startActivity(intent);
	}
}
