/*
 * Opens KFFAQDetailActivity for the tapped FAQ entry from the adapter's context. It passes the
 * entity's id, question, answer, like and hate values and kefu name as extras.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.ui.entity.KFFAQEntity;

class FaqItemClickListener implements OnClickListener {
		final FaqAdapter adapter;
		private final KFFAQEntity entity;

		FaqItemClickListener(FaqAdapter adapter, KFFAQEntity entity) {
			this.adapter = adapter;
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			
			// The detail screen reads the extras back by key, so each key string here is part of
			// that hand-off.
			Intent chatIntent = new Intent(adapter.context,KFFAQDetailActivity.class);
    		chatIntent.putExtra("id", entity.getId());
    		chatIntent.putExtra("question", entity.getQuestion());
    		chatIntent.putExtra("answer", entity.getAnswer());
    		chatIntent.putExtra("like", entity.getLike());
    		chatIntent.putExtra("hate", entity.getHate());
    		chatIntent.putExtra("kefu", entity.getKefu_name());
    		adapter.context.startActivity(chatIntent);
			
		}
	}
