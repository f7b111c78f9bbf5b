/*
 * Shows the question and answer entries of one FAQ section, named by the intent's "id" extra and
 * titled by its "content" extra, and filters them by typed text. KFAPIs.queryFAQItems starts the
 * fetch; each entry arrives as a FAQ_SECTION_ITEMS_RECEIVED broadcast that the receiver parses
 * into a KFFAQEntity. It appends that entity to allEntries, the full set, and to entries, which
 * the expandable adapter draws. Search edits rebuild entries from allEntries, and the receiver
 * listens only from onStart to onStop.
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
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.ui.adapter.KFFAQDetailAdapter;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

public class KFFAQDetailActivity extends Activity implements OnClickListener{

	private TextView titleView;
	
	private ExpandableListView itemListView;//FAQ: DetailActivity item_id列表
	private ArrayList<KFFAQEntity> entries;//FAQ: item_id 条目数组
	private ArrayList<KFFAQEntity> allEntries;//FAQ: 所有的条目
	private KFFAQDetailAdapter adapter;//FAQ:自定义的Adapter适配器
	
	private ProgressBar progressBar;
	
	private EditText searchBar;
	
	private String faqId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kffaqdetail"));//FAQ Detail界面

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);

		titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
		
		progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_title_progress"));
		
		itemListView = (ExpandableListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_section_item_listview"));	
		
		//初始化FAQ条目列表
		entries = new ArrayList<KFFAQEntity>();
		allEntries = new ArrayList<KFFAQEntity>();
		// The adapter keeps the entries list itself, so filtering changes it in place and then
		// notifies.
		adapter = new KFFAQDetailAdapter(this, entries);
		itemListView.setAdapter(adapter);
		
		faqId = getIntent().getStringExtra("id");
		
		// The "content" extra must be present, since a null title throws at length(); a
		// 15-character title shows its first 10 characters.
		String title = getIntent().getStringExtra("content");
		if (title.length() > 11) {
			titleView.setText(title.substring(0, 10));
		}
		else {
			titleView.setText(title);
		}
		
		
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
				String key = searchBar.getText().toString();
				filterEntries(key);
			}
		
		});
		
		// Runs after the lists and adapter exist, so the entries this query produces have a place
		// to go.
		KFAPIs.queryFAQItems(faqId, KFFAQDetailActivity.this);
		
	}

	@Override  
    protected void onStart() {  
        super.onStart();  

        //注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");
        
        // Entries broadcast while the screen is stopped are missed, because the receiver is
        // unregistered in onStop.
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
	 * An entry stays when its question or its answer contains the key, case-sensitively. For
	 * example, the key "refund" keeps an entry whose answer mentions "refund" even if its question
	 * does not. The backward loop removes items without shifting the ones still to be checked, and
	 * an empty key copies every entry back.
	 */
	private void filterEntries(String key) {

		if (key.length() != 0) {
			
			//从完整列表重新筛选
			entries.clear();
			entries.addAll(allEntries);
			for (int i = entries.size()-1; i >= 0; i--) {
				String question = entries.get(i).getQuestion();
				String answer = entries.get(i).getAnswer();
				
				//question或answer包含key时才展示
				if (!question.contains(key) && !answer.contains(key)) {
					entries.remove(i);
				}
			}
		} else {
			
			entries.clear();
			
			int length = allEntries.size();
			for (int i = 0; i < length; i++) {
		        entries.add(allEntries.get(i));
		    }
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED")) {
				
				// Hidden on the first received entry, including the "none" placeholder.
				progressBar.setVisibility(View.GONE);
				
				String id = intent.getStringExtra("id");
				String question = intent.getStringExtra("question");
				String answer = intent.getStringExtra("answer");
				
				// "none" marks a section without entries; a single placeholder entry with id 1 is
				// shown instead.
				if (id.equals("none")) {
					id = "1";
					question = "空";
					answer = "空";
				}
				
				// The id must be numeric text, or parseInt throws NumberFormatException inside
				// onReceive.
				KFFAQEntity item = new KFFAQEntity(Integer.parseInt(id),question, answer);
				
				entries.add(item);
				allEntries.add(item);
				adapter.notifyDataSetChanged();
				
			}
		}
	};

}
