/*
 * Serves the activity's pageViews list to the expression ViewPager, adding the stored view when a
 * page is created and removing it when the page is destroyed.
 */
package com.zaltetro.lib;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

class EmojiPagerAdapter extends PagerAdapter {
	// 填充ViewPager的数据适配器
	final ChatViewActivity activity;

	EmojiPagerAdapter(
			final ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}

	public boolean isViewFromObject(final View view, final Object o) {
		// Identity comparison works because instantiateItem returns the same view it added.
		return view == o;
	}

	public int getCount() {
		return activity.pageViews.size();
	}

	public void destroyItem(final View view, final int n, final Object o) {
		((ViewPager) view).removeView(activity.pageViews.get(n));
	}

	public Object instantiateItem(final View view, final int n) {
		((ViewPager) view).addView(activity.pageViews.get(n));
		return activity.pageViews.get(n);
	}
}
