/*
 * Binds a list of KFChatEntity friend requests to a list view, showing each entity's text followed
 * by a fixed request message. Rows are inflated from a layout found by name and reused through a
 * SubscribeViewHolder in the tag. Each bind attaches a click listener that opens the accept/reject
 * dialog.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class SubscribeNotificationAdapter extends BaseAdapter {  
    private List items;  
    private LayoutInflater inflater;  
    /**
     * This is package-private so the dialog listeners can reach it. The accept and reject handlers
     * cast it to KFSubscribeNotificationActivity.
     */
    Context context;
  
    public SubscribeNotificationAdapter(Context context, List items) {  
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
        // The position is the id, so ids shift when requests are removed.
        return position;  
    }  
  
    @Override  
    public View getView(final int position, View convertView,  
            android.view.ViewGroup pa) {
    	
    	/// ViewHolder
    	SubscribeViewHolder vh;  
          
        if (convertView == null) {  
        	convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_subscribe_notification_item"), null);  
        	vh = new SubscribeViewHolder();  
        	vh.name = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("recent_name"));

            convertView.setTag(vh);  
        } else {  
        	vh = (SubscribeViewHolder) convertView.getTag();  
        }  
        
        KFChatEntity entity =  (KFChatEntity) items.get(position);
        
        // The same entity text is what the accept and reject handlers pass to XmppBuddies.
        vh.name.setText(entity.getText() + " 请求添加您为好友");
        vh.name.setTextColor(Color.BLACK);
        
        // These are set on every bind, so a recycled row acts on its current entity.
        convertView.setOnClickListener(new SubscribeItemClickListener(this, entity));
        convertView.setOnCreateContextMenuListener(new SubscribeContextMenuListener(this));
        
        return convertView;  
    }  

    
}
