/*
 * Lists the FAQ sections for a company and workgroup and filters them by typed text. onCreate
 * starts the query through KFAPIs with the intent's "comId" and "workgroupname" extras. Results
 * arrive one section at a time as FAQ_SECTION_RECEIVED broadcasts, which the receiver stores in
 * allSections, the full set, and in sections, the visible subset that backs the adapter. Each
 * search edit rebuilds sections from allSections.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.ui.adapter.FAQSectionAdapter;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

public class KFFAQActivity extends Activity implements OnClickListener{

	private ListView sectionListView;
	private ArrayList<KFFAQSectionEntity> sections; 
	/**
	 * Every distinct section received so far; each filter pass starts from this list.
	 */
	private ArrayList<KFFAQSectionEntity> allSections;	
	private FAQSectionAdapter adapter;
	
	private ProgressBar progressBar;
	
	private EditText searchBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kffaq"));//faq 分类列表页

		// Keeps the keyboard hidden when the screen opens, even though the search bar can take
		// focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_title_progress"));
		
		sectionListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_section_listview"));
		
		//初始化分类列表
		sections = new ArrayList<KFFAQSectionEntity>();	
		allSections = new ArrayList<KFFAQSectionEntity>();
		// The adapter holds the sections list itself, so it is edited in place and followed by
		// notifyDataSetChanged.
		adapter = new FAQSectionAdapter(this, sections);
		sectionListView.setAdapter(adapter);
		
		//Searchbar 
		searchBar = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_searchbar")); 
		searchBar.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including deleting down to an empty field, which restores
				// the full list.
				String key = searchBar.getText().toString();
				filterSections(key);
			}
		
		});
		
		//查询FAQ
		KFAPIs.queryFAQ(getIntent().getStringExtra("comId"), getIntent().getStringExtra("workgroupname"), KFFAQActivity.this);
	}

	@Override  
    protected void onStart() {  
        super.onStart();  

        //注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
        
        // Only registered between onStart and onStop; broadcasts sent while the screen is stopped
        // are not received here.
        registerReceiver(receiver, intentFilter);

    }
  
    @Override  
    protected void onStop() {  
        super.onStop();  

        //取消注册广播接收者
        if (null != receiver) {
        	unregisterReceiver(receiver);
        }

    }  
  
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
          
        //释放内存
        Runtime.getRuntime().gc();
    }  
	
	@Override
	public void onClick(View v) {
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
			finish();
	}

	/**
	 * Case-sensitive substring match on section content: with "Payment" and "Login", the key "Pay"
	 * keeps only "Payment" and "pay" keeps neither. Removing from the end keeps the indices of
	 * unchecked items stable.
	 */
	private void filterSections(String key) {

		if (key.length() != 0) {
			
			//从完整列表重新筛选
			sections.clear();
			sections.addAll(allSections);
			for (int i = sections.size()-1; i >= 0; i--) {
				if (!sections.get(i).getContent().contains(key)) {
					sections.remove(i);
				}
			}
		} else {
			
			sections.clear();
			
			int length = allSections.size();
			for (int i = 0; i < length; i++) {
		        sections.add(allSections.get(i));
		    }
		}

		adapter.notifyDataSetChanged();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED")) {
				// The first received section, placeholder included, ends the loading indicator.
				progressBar.setVisibility(View.GONE);
				
				String id = intent.getStringExtra("id");
				String content = intent.getStringExtra("content");
				// An id of "none" marks an empty result and becomes one placeholder section with
				// id "1".
				if (id.equals("none")){
					id = "1";
					content = "not set";
				}
				
				KFFAQSectionEntity section = new KFFAQSectionEntity(
						id, content);

				// Repeats are skipped through contains, which compares with the entity's equals.
				if (!allSections.contains(section)) {
					sections.add(section);
					allSections.add(section);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
