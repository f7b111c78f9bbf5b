/*
 * Keeps the three indicator dots of the expression pager in step with the selected page and, when
 * page 1 or 2 is selected, fills that page's grid with 24 expression images and attaches its click
 * listener. The scroll callbacks only print the page number or the scroll state.
 */
package com.zaltetro.lib;

import android.support.v4.view.ViewPager;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EmojiPageChangeListener implements ViewPager.OnPageChangeListener {
	// ViewPager的滑动事件
	final ChatViewActivity activity;

	EmojiPageChangeListener(
			final ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}

	public void onPageScrollStateChanged(final int n) {
		// n is the scroll state that ViewPager reports, such as idle, dragging or settling.
		System.out.println("页面滚动" + n);
	}

	public void onPageScrolled(final int n, final float n2, final int n3) {
		// Called many times during a single swipe, so this prints many lines for each page change.
		System.out.println("换页了" + n);
	}

	public void onPageSelected(final int n) {
		switch (n) {
		// Page 0 sets dots 0 and 1 only and builds no grid here.
		case 0:
			activity.page0Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_focused")));
			activity.page1Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_unfocused")));
			break;
		case 1:
			activity.page1Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_focused")));
			activity.page0Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_unfocused")));
			activity.page2Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_unfocused")));
			// Each of the 24 cells is a one-entry map under the key "image"; SimpleAdapter binds
			// that value to the view with id "image" in the single-expression layout, so
			// expressionImages1 needs at least 24 entries.
			final List<Map<String, Object>> list4 = (List<Map<String, Object>>) new ArrayList();
			for (int i = 0; i < 24; ++i) {
				final Map<String, Object> map4 = new HashMap<String, Object>();
				map4.put("image", activity.expressionImages1[i]);
				list4.add(map4);
			}
			// The adapter and listener are rebuilt each time page 1 is selected, not cached.
			activity.gridView1
					.setAdapter(new SimpleAdapter(activity,
							(List<? extends Map<String, ?>>) list4,
							ResourceUtils.getInstance(activity).getLayoutId(
									"zaltetro_singleexpression"),
							new String[] { "image" },
							new int[] { ResourceUtils.getInstance(activity).getId("image") }));
			// The click listener receives this object and reaches the activity through its
			// activity field.
			activity.gridView1
					.setOnItemClickListener(new EmojiPage1ClickListener(
							this));
			break;
		case 2:
			activity.page2Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_focused")));
			activity.page1Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_unfocused")));
			activity.page0Indicator
					.setImageDrawable(
							activity.getResources().getDrawable(
									ResourceUtils.getInstance(activity).getDrawableId(
											"zaltetro_page_unfocused")));
			// Same steps as page 1, using expressionImages2 and gridView2 with
			// EmojiPage2ClickListener.
			final List<Map<String, Object>> list5 = new ArrayList<Map<String, Object>>();
			for (int j = 0; j < 24; ++j) {
				final Map<String, Object> map5 = new HashMap<String, Object>();
				map5.put("image", activity.expressionImages2[j]);
				list5.add(map5);
			}
			activity.gridView2
					.setAdapter(new SimpleAdapter(activity,
							(List<? extends Map<String, ?>>) list5,
							ResourceUtils.getInstance(activity).getLayoutId(
									"zaltetro_singleexpression"),
							new String[] { "image" },
							new int[] { ResourceUtils.getInstance(activity).getId("image") }));
			activity.gridView2
					.setOnItemClickListener(new EmojiPage2ClickListener(
							this));
			break;
		}
	}
}
