package com.zaltetro.lib;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Feeds the emoji pages held in activity.pageViews to a ViewPager. Each page's View is its own key
 * object, so adding, removing and matching all work on the same list entries.
 */
class EmojiPagerAdapter2 extends PagerAdapter {

       final ChatActivity activity;

      EmojiPagerAdapter2(ChatActivity chatActivity) {
          activity = chatActivity;
      }

       public boolean isViewFromObject(View view, Object obj) {
        // Identity comparison works because instantiateItem returns the very view it added.
        if(view == obj)
        return true;
        return false;
           }

           public int getCount() {
               return activity.pageViews.size();
           }

           /**
            * Removes the page by position, so pageViews must not be reordered while the pager
            * shows it.
            */
           public void destroyItem(View view, int i, Object obj) {
               ((ViewPager) view).removeView((View) activity.pageViews.get(i));
           }

       public Object instantiateItem(View view, int i) {
           ((ViewPager) view).addView((View) activity.pageViews.get(i));
           return activity.pageViews.get(i);
       }
   }
