/*
 * Reacts to page changes of the emoji ViewPager by swapping the page-dot images and, for the
 * second and third pages, building their face grids on demand. Page 0's grid is filled by
 * KFQChatActivity itself, while pages 1 and 2 get a fresh SimpleAdapter and click listener each
 * time they are selected. Each adapter maps a drawable id to the "image" view of the
 * single-expression layout. A click decodes the face bitmap, wraps it in an ImageSpan over the
 * expression name without its first and last characters, and appends it to the activity's input
 * box.
 */
package com.zaltetro.lib.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GuidePageChangeListener implements ViewPager.OnPageChangeListener
{

	KFQChatActivity activity;
	
	GuidePageChangeListener(KFQChatActivity activity)
	{
		this.activity = activity;
	}
	
	public void onPageScrollStateChanged(int arg0)
	{

	}
	
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	
	}

	/**
	 * Positions 0 to 2 match the three grids held in the activity's pageViews list; position 0
	 * only updates the first two dots.
	 */
	public void onPageSelected(int arg0)
	{
		switch (arg0)
		{
		case 0:
			activity.page0Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_focused")));
			activity.page1Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_unfocused")));

			break;

		case 1:
			activity.page1Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_focused")));

			activity.page0Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_unfocused")));
			activity.page2Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_unfocused")));

			/* 列出需要显示的数据 */
			
			List fiveListP2 = new ArrayList();
			// Runs on every visit to page 1, so each selection replaces the grid's adapter and
			// listener with equivalent new ones.
			for (int i = 0; i < activity.faceImages1.length; i++)
			{
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("image", activity.faceImages1[i]);
				fiveListP2.add(listItem);
			}
			
			SimpleAdapter mScheduleP2 = new SimpleAdapter(activity, fiveListP2, // 数据来源
					KFResUtil.getResofR(activity).getLayout("zaltetro_singleexpression"),
					new String[] {"image"},
					new int[] { KFResUtil.getResofR(activity).getId("image") });
			activity.faceGrid2.setAdapter(mScheduleP2);
	
			activity.faceGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The modulo keeps the image index inside faceImages1, but the name lookup
					// below uses position directly, so expressionNames1 needs at least as many
					// entries as the grid.
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), activity.faceImages1[(position % activity.faceImages1.length)]);
					ImageSpan imageSpan = new ImageSpan(activity, bitmap);
					// The name loses its first and last characters; for a six-character name the
					// text is four characters and the span, ending at length minus 2, covers all
					// four.
					SpannableString spannableString = new SpannableString(activity.expressionNames1[position].substring(1, activity.expressionNames1[position].length() - 1));
					spannableString.setSpan(imageSpan, 0, activity.expressionNames1[position].length() - 2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					activity.inputEditText.append(spannableString);
				}
			});
			break;

		case 2:
			activity.page2Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_focused")));
			activity.page1Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_unfocused")));
			activity.page0Indicator.setImageDrawable(activity.getResources().getDrawable(KFResUtil.getResofR(activity).getDrawable("zaltetro_page_unfocused")));
			
			List fiveListP3;
			
			/* 列出需要显示的数据 */
			fiveListP3 = new ArrayList();
			// Same build as page 1, but over faceImages2 and expressionNames2 and bound to
			// faceGrid3.
			for (int i = 0; i < activity.faceImages2.length; i++)
			{
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("image", activity.faceImages2[i]);
				fiveListP3.add(listItem);
			}
			SimpleAdapter mScheduleP3 = new SimpleAdapter(activity, fiveListP3, // 数据来源
					KFResUtil.getResofR(activity).getLayout("zaltetro_singleexpression"),
					new String[] {"image"},
					new int[] { KFResUtil.getResofR(activity).getId("image")});
			activity.faceGrid3.setAdapter(mScheduleP3);
	
			activity.faceGrid3.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), activity.faceImages2[(position % activity.faceImages2.length)]);
					ImageSpan imageSpan = new ImageSpan(activity, bitmap);
					SpannableString spannableString = new SpannableString(activity.expressionNames2[position].substring(1, activity.expressionNames2[position].length() - 1));
					spannableString.setSpan(imageSpan, 0, activity.expressionNames2[position].length() - 2, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					activity.inputEditText.append(spannableString);
				}
			});

			break;

		// Any other position changes nothing.
		default:
			break;
		}
				

	}

}
