package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.view.View;

import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;

class FAQSectionClickListener implements View.OnClickListener {

	FAQSectionClickListener(FAQSectionAdapter faqSectionAdapter, KFFAQSectionEntity entity) {
		adapter = faqSectionAdapter;
		this.entity = entity;
	}

	/**
	 * Opens the questions of the section, passing its id and title as "id" and "content". Starting an activity from
	 * adapter.context needs an Activity context unless FLAG_ACTIVITY_NEW_TASK is set.
	 */
	public void onClick(View v) {
        Intent intent = new Intent(adapter.context, KFFAQDetailActivity.class);
        intent.putExtra("id", entity.getId());
        intent.putExtra("content", entity.getSection());
        
        adapter.context.startActivity(intent);
	}

	final FAQSectionAdapter adapter;
	private final KFFAQSectionEntity entity;

}
