/*
 * Supplies a ViewPager with one page per GridView in a caller-supplied list, in list order.
 */
package com.zaltetro.lib.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

public class KFEmotionViewPagerAdapter extends PagerAdapter {
	
	/**
	 * Holds the caller's list by reference, so getCount follows its current size and each position
	 * indexes straight into it.
	 */
	private ArrayList<GridView> m_gridViewArrayList;
	
	public KFEmotionViewPagerAdapter(ArrayList<GridView> gridViewArrayList)
	{
		this.m_gridViewArrayList=gridViewArrayList;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return m_gridViewArrayList.size();
	}
	
	@Override    
  public void destroyItem(View container, int position, Object object) {    
      ((ViewPager) container).removeView(m_gridViewArrayList.get(position));    

  }  
	
	/**
	 * The grid at the position is added to the pager and then returned as the page key. This lets
	 * isViewFromObject match by identity and lets destroyItem remove the same grid later.
	 */
	@Override
  public Object instantiateItem(View container, int position) {    
      ((ViewPager) container).addView(m_gridViewArrayList.get(position));    

      return m_gridViewArrayList.get(position);    

  }  

	

}
