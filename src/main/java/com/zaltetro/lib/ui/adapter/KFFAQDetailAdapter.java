/*
 * Feeds an expandable list of FAQ entries in which each entry's question is a group row and its
 * answer is that group's single child row. getGroup and getChild pull the question and answer text
 * from the entity at the group position. Both view methods inflate a layout looked up by name for
 * a new row and cache its TextView in a ViewHolder stored as the view tag. Recycled rows then only
 * get their text and colour rebound.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

public class KFFAQDetailAdapter extends BaseExpandableListAdapter{
	
	private Context m_context;
	private LayoutInflater inflater;
	
	private ArrayList<KFFAQEntity> m_listArray;
	
	public KFFAQDetailAdapter(Context context, ArrayList<KFFAQEntity> listArray) {
		
		this.m_context=context;
		this.m_listArray = listArray;
		inflater = LayoutInflater.from(context);
		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		// Only groupPosition is used, because every group has exactly one child: the entry's
		// answer.
		return m_listArray.get(groupPosition).getAnswer();

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		return childPosition;
		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		ViewHolder holder;

    	// A recycled row already carries its ViewHolder in the tag, so the layout lookup and
    	// findViewById run only when a new row is inflated.
    	if(convertView == null){
		
    		convertView = inflater.inflate(
    				KFResUtil.getResofR(m_context).getLayout("zaltetro_faq_detailansweritem"), null);
    		holder = new ViewHolder();
    		holder.faq_question = (TextView)convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_faq_answer"));
    		
    		convertView.setTag(holder);
		
    	}
    	else{
		
    		holder = (ViewHolder)convertView.getTag();
    	}
    	
    	holder.faq_question.setTextColor(Color.BLACK);
    	holder.faq_question.setText(getChild(groupPosition, childPosition).toString());
    	
		return convertView;
		
	}
	
	/**
	 * Shared by group and child rows: the field holds the question TextView in group rows and the
	 * answer TextView in child rows.
	 */
	static class ViewHolder{
		
		public TextView faq_question;
			
	}

	@Override
	public int getChildrenCount(int groupPosition) {
			
		// Every question expands to exactly one row, so childPosition is always 0 in the calls
		// that follow.
		return 1;
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return m_listArray.get(groupPosition).getQuestion();
			
	}

	@Override
	public int getGroupCount() {
		
		return m_listArray.size();
		
	}

	@Override
	public long getGroupId(int groupPosition) {
		
		// Ids are the positions themselves; for example, group 3 has id 3 and its single child has
		// id 0.
		return groupPosition;
		
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		
		ViewHolder holder;

    	// Same recycling pattern as getChildView, but with the question layout and the
    	// zaltetro_faq_question id.
    	if(convertView == null){
		
    		convertView = inflater.inflate(
    				KFResUtil.getResofR(m_context).getLayout("zaltetro_faq_detailitem"), null);
    		holder = new ViewHolder();
    		holder.faq_question = (TextView)convertView.findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_faq_question"));
    		
    		convertView.setTag(holder);
		
    	}
    	else{
		
    		holder = (ViewHolder)convertView.getTag();
    	}
    	
    	holder.faq_question.setTextColor(Color.BLACK);
    	holder.faq_question.setText(getGroup(groupPosition).toString());
    	
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}
	

}
