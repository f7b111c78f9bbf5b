/*
 * Shows the profile layout, keeps the "agentname" extra from the launching intent, and closes when
 * the title-bar back button is tapped.
 */
package com.zaltetro.lib.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.zaltetro.lib.utils.KFResUtil;

public class KFProfileActivity extends KFBaseActivity implements View.OnClickListener{
	
	private String m_agentname;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfprofile"));
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		
		// Null when the launching intent carries no "agentname" extra.
		m_agentname = getIntent().getStringExtra("agentname");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back button is the only view given this listener, so this is the only case handled.
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
		{
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();		
		Runtime.getRuntime().gc();
	}
	

}
