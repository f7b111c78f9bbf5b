/*
 * Binds a list of KFFAQEntity items to a list view, inflating a one-text row layout found by name
 * through KFResUtil. Rows are reused through a FaqViewHolder kept in the view's tag. Each bind
 * attaches a click listener that opens the question's detail screen and a context-menu listener
 * that only logs.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class FaqAdapter extends BaseAdapter {  
    private List items;  
    private LayoutInflater inflater;  
    /**
     * This is package-private so the item listeners can start activities from it.
     */
    Context context;
  
    public FaqAdapter(Context context, List items) {  
    	this.context = context;
        this.items = items;  
     
        this.inflater = LayoutInflater.from(context);
    }  
  
    @Override  
    public int getCount() {  
        return items.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return items.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;  
    }  
  
    @Override  
    public View getView(final int position, View convertView,  
            android.view.ViewGroup pa) {
    	
    	/// ViewHolder
    	FaqViewHolder vh;  
          
        if (convertView == null) {  
        	convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_faq_item_layout"), null);  
        	vh = new FaqViewHolder();  
        	vh.question = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("faq_question"));

            convertView.setTag(vh);  
        } else {  
        	// A recycled row already carries the holder it was given when first inflated.
        	vh = (FaqViewHolder) convertView.getTag();  
        }  
        
        // Every item must be a KFFAQEntity, or this cast throws.
        KFFAQEntity entity =  (KFFAQEntity) items.get(position);
        
        vh.question.setTextColor(Color.BLACK);
        vh.question.setText(entity.getQuestion());
        
        // Listeners are replaced on every bind, so a recycled row never keeps the previous item's
        // entity.
        convertView.setOnClickListener(new FaqItemClickListener(this, entity));
        convertView.setOnCreateContextMenuListener(new FaqContextMenuListener(this));
        
        return convertView;  
    }  

    
}
