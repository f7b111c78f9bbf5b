/*
 * Shows a customer-service hub screen: onCreate inflates a layout looked up by name through
 * KFResUtil, finds the back, online chat, hotline and feedback buttons and a FAQ list, and sends
 * their clicks to this activity's own onClick and onItemClick. Views are found by resource name at
 * runtime, so each id check repeats the same lookup.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * Acts as its own click and list-item listener, so the handlers tell sources apart only by view
 * id.
 */
public class KFCenterActivity extends Activity implements OnClickListener,
		OnItemClickListener {

	private Button backButton;
	private Button onlineChatButton;
	private Button hotTelButton;
	private Button feedbackButton;

	private ListView hotFaqListView;

	/**
	 * Read from the launching intent's "workgroupname" extra; null when that extra is absent.
	 */
	private String workgroupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, or they return null and the
		// setOnClickListener calls throw.
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfcenter")); //kefu center page

		backButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")); //back button
		backButton.setOnClickListener(this);
		
		onlineChatButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_onlinechat")); //online chat button
		onlineChatButton.setOnClickListener(this);
		
		hotTelButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_hottel")); //hotline button
		hotTelButton.setOnClickListener(this);
		
		feedbackButton = (Button) findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_feedback")); //feedback button
		feedbackButton.setOnClickListener(this);

		hotFaqListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_hotfaq")); //hotfaq listview
		hotFaqListView.setOnItemClickListener(this);

		workgroupName = getIntent().getStringExtra("workgroupname");

	}

	@Override
	public void onClick(View v) {
		// Ids are compared against fresh name lookups rather than constants; the back button just
		// closes this screen.
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		} else if (id == KFResUtil.getResofR(this).getId("zaltetro_center_onlinechat")
				|| id == KFResUtil.getResofR(this).getId("zaltetro_center_hottel")
				|| id == KFResUtil.getResofR(this).getId("zaltetro_center_feedback")) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
}
