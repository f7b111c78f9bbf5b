/*
 * Backs the emoji ViewPager with the activity's list of prebuilt page views: each position adds or
 * removes that same view, and the view object itself serves as the page key.
 */
package com.zaltetro.lib;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

class EmojiPagerAdapter extends PagerAdapter
{
	final ChatViewActivity activity;

    EmojiPagerAdapter(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public boolean isViewFromObject(View v, Object obj)
    {
        // An identity comparison is enough because instantiateItem returns the exact view it
        // added.
        if(v == obj)
            return true;
        else
            return false;
    }

    public int getCount()
    {
        return activity.faceViews.size();
    }

    /**
     * Uses the older View-based overloads and casts the container to ViewPager.
     */
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager)container).removeView((View)activity.faceViews.get(position));
    }

    public Object instantiateItem(View container, int position)
    {
        ((ViewPager)container).addView((View)activity.faceViews.get(position));
        return activity.faceViews.get(position);
    }
}
