package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;

class FAQSectionClickListener implements View.OnClickListener {

	FAQSectionClickListener(FAQSectionAdapter faqSectionAdapter, KFFAQSectionEntity entity) {
		adapter = faqSectionAdapter;
		this.entity = entity;
	}

	/**
	 * Passes the section id and title as "sectionid" and "section". Starting an activity from
	 * adapter.context needs an Activity context unless FLAG_ACTIVITY_NEW_TASK is set.
	 */
	public void onClick(View v) {
        Intent intent = new Intent(adapter.context, KFFAQActivity.class);
        intent.putExtra("sectionid", entity.getId());
        intent.putExtra("section", entity.getSection());
        
        adapter.context.startActivity(intent);
	}

	final FAQSectionAdapter adapter;
	private final KFFAQSectionEntity entity;

}
