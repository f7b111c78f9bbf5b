/*
 * Reacts to the emoji ViewPager. On each selected page it highlights that page's indicator dot.
 * For pages 1 and 2 it also rebuilds that grid's adapter from 24 icons and attaches the matching
 * click listener. The scroll callbacks only print progress to stdout.
 */
package com.zaltetro.lib;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EmojiPageChangeListener
    implements android.support.v4.view.ViewPager.OnPageChangeListener
{
	final ChatViewActivity activity;

    EmojiPageChangeListener(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void onPageScrollStateChanged(int arg0)
    {
        System.out.println((new StringBuilder("\u9875\u9762\u6EDA\u52A8")).append(arg0).toString());
    }

    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
        System.out.println((new StringBuilder("\u6362\u9875\u4E86")).append(arg0).toString());
    }

    public void onPageSelected(int arg0)
    {
        // Any index other than 0, 1 or 2 falls to default and changes nothing.
        switch(arg0)
        {
        default:
            break;

        case 0:
            // Page 0 sets indicator 0 to focused and indicator 1 to unfocused; its grid is not
            // rebuilt here.
            activity.pageIndicator0.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_focused")));
            activity.pageIndicator1.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_unfocused")));
            break;

        case 1:
            activity.pageIndicator1.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_focused")));
            activity.pageIndicator0.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_unfocused")));
            activity.pageIndicator2.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_unfocused")));
            // Each map holds one "image" key mapped to a drawable id; SimpleAdapter binds it to
            // the view with id "image" in the single-expression layout.
            List lis1 = new ArrayList();
            // Reads exactly 24 entries, so faceIconsPage2 needs at least 24 icons, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for(int i = 0; i < 24; i++)
            {
                Map map1 = new HashMap();
                map1.put("image", Integer.valueOf(activity.faceIconsPage2[i]));
                lis1.add(map1);
            }

            // ResourceHelper looks up the layout and view ids by name at runtime, so both names
            // must exist as resources.
            SimpleAdapter adapter1 = new SimpleAdapter(activity, lis1, ResourceHelper.getInstance(activity).getLayoutId("zaltetro_singleexpression"), new String[] {
                "image"
            }, new int[] {
                ResourceHelper.getInstance(activity).getViewId("image")
            });
            activity.faceGrid2.setAdapter(adapter1);
            // Each selection of page 1 builds a fresh adapter and listener, replacing the earlier
            // ones.
            activity.faceGrid2.setOnItemClickListener(new EmojiPageOneItemClickListener(this));
            break;

        case 2:
            activity.pageIndicator2.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_focused")));
            activity.pageIndicator1.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_unfocused")));
            activity.pageIndicator0.setImageDrawable(activity.getResources().getDrawable(ResourceHelper.getInstance(activity).getDrawableId("zaltetro_page_unfocused")));
            List list = new ArrayList();
            // The same 24-entry minimum applies to faceIconsPage3.
            for(int j = 0; j < 24; j++)
            {
                Map map = new HashMap();
                map.put("image", Integer.valueOf(activity.faceIconsPage3[j]));
                list.add(map);
            }

            SimpleAdapter adapter = new SimpleAdapter(activity, list, ResourceHelper.getInstance(activity).getLayoutId("zaltetro_singleexpression"), new String[] {
                "image"
            }, new int[] {
                ResourceHelper.getInstance(activity).getViewId("image")
            });
            activity.faceGrid3.setAdapter(adapter);
            // The page-two listener serves this third page and reads faceIconsPage3 and
            // faceNamesPage3.
            activity.faceGrid3.setOnItemClickListener(new EmojiPageTwoItemClickListener(this));
            break;
        }
    }
}
