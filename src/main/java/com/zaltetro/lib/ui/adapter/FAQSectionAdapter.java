/*
 * Binds a list of FAQ sections to list rows, each showing the section title in black. Tapping a
 * row hands its section to FAQSectionClickListener, which opens KFFAQDetailActivity. Rows are
 * recycled through an FAQViewHolder kept in the view's tag, and layouts and ids are looked up by
 * name through KFResUtil.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class FAQSectionAdapter extends BaseAdapter
{
	Context context;
	private List sections;
	private LayoutInflater inflater;
	
	public FAQSectionAdapter(Context context, List sections)
	{
		this.context = context;
		this.sections = sections;
		
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount()
	{
		return sections.size();
	}

	public Object getItem(int position)
	{
		return sections.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{		
		FAQViewHolder holder = null;
		
		// A row is inflated only when no recycled view is given; a recycled row already carries
		// its holder in the tag.
		if(convertView == null)
		{
			convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_faq_section_item_layout"), null);
	
			holder = new FAQViewHolder();
			
			holder.section = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("faq_section"));
			
			convertView.setTag(holder);
		}
		else {
			holder = (FAQViewHolder) convertView.getTag();
		}
		
		// The list is untyped, so each element must be a KFFAQSectionEntity or this cast throws.
		KFFAQSectionEntity entity = (KFFAQSectionEntity) sections.get(position);
		
		holder.section.setTextColor(Color.BLACK);
		holder.section.setText(entity.getSection());
		
		// Listeners are set again on every bind so a recycled row opens its current section, not
		// the one it showed before.
		convertView.setOnClickListener(new FAQSectionClickListener(this, entity));
		
		convertView.setOnCreateContextMenuListener(new FAQSectionMenuListener(this));
		return convertView;
	}
}
