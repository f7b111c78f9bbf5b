/*
 * Keeps the emoticon pager's page dots in step with the selected page and fills the face grids for
 * pages 1 and 2 when they are shown. Selecting a page marks its dot focused and the others
 * unfocused. For pages 1 and 2 it then builds a 24-item adapter from the activity's face resource
 * ids and attaches a click listener that inserts the chosen face into the input box. All views,
 * arrays and drawables come from the owning chat activity, and resource ids are looked up by name
 * through ResourceHelper.
 */
package com.zaltetro.lib;

import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExpressionPageListener implements OnPageChangeListener{
	/**
	 * The chat activity whose indicator images, face grids and face arrays this listener reads and
	 * changes.
	 */
	final ChatActivity activity;
	
	ExpressionPageListener(ChatActivity chatActivity) {
		this.activity = chatActivity;
	}

	/**
	 * The two scroll callbacks only print the new state or position to standard output.
	 */
	public void onPageScrollStateChanged(int arg0) {
		System.out.println("页面滚动"+arg0);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		System.out.println("换页了"+arg0);
	}

	/**
	 * Position 0 only swaps the dots of pages 0 and 1. Positions 1 and 2 also rebuild their grid
	 * each time they are selected, replacing the earlier adapter and click listener.
	 */
	public void onPageSelected(int arg0) {
		switch (arg0) {
		case 0:
			this.activity.page0Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_focused")));
			this.activity.page1Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_unfocused")));
			break;
		case 1:
			this.activity.page1Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_focused")));
			this.activity.page0Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_unfocused")));
			this.activity.page2Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_unfocused")));
			List<Map<String,Object>> faceMap = new ArrayList<Map<String,Object>>();
			// Reads indices 0 through 23, so faceIds2 must hold at least 24 entries or this throws
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < 24; i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", this.activity.faceIds2[i]);
				faceMap.add(map);
			}
			// Binds each row's "image" key to the view with id "image" in the single-expression
			// layout, so each cell shows the drawable whose id was stored.
			SimpleAdapter faceAdapter = new SimpleAdapter(this.activity, faceMap, ResourceHelper.getInstance(this.activity).getLayoutId("zaltetro_singleexpression"), new String[]{"image"}, new int[]{ResourceHelper.getInstance(this.activity).getId("image")});
			this.activity.faceGrid2.setAdapter(faceAdapter);
			// The listener reaches the activity through this object, so a tap is resolved against
			// faceIds2 and faceNames2.
			this.activity.faceGrid2.setOnItemClickListener(new FirstPageItemClickListener(this));
			break;
		case 2:
			this.activity.page2Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_focused")));
			this.activity.page1Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_unfocused")));
			this.activity.page0Select.setImageDrawable(this.activity.getResources().getDrawable(ResourceHelper.getInstance(this.activity).getDrawableId("zaltetro_page_unfocused")));
			List<Map<String,Object>> faceMap3 = new ArrayList<Map<String,Object>>();
			// Same 24-entry requirement as page 1, here for faceIds3.
			for(int i = 0; i < 24; i++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", this.activity.faceIds3[i]);
				faceMap3.add(map);
			}
			SimpleAdapter faceAdapter3 = new SimpleAdapter(this.activity, faceMap3, ResourceHelper.getInstance(this.activity).getLayoutId("zaltetro_singleexpression"), new String[]{"image"}, new int[]{ResourceHelper.getInstance(this.activity).getId("image")});
			this.activity.faceGrid3.setAdapter(faceAdapter3);
			// Taps on this grid resolve against faceIds3 and faceNames3.
			this.activity.faceGrid3.setOnItemClickListener(new SecondPageItemClickListener(this));
			break;

		default:
			break;
		}
	}
}
