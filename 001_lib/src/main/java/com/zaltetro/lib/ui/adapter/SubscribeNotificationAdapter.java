/*
 * Lists pending friend requests, one row per KFChatEntity whose text names the requester, followed
 * by a fixed phrase saying they ask to add you. Tapping a row opens SubscribeClickListener's
 * accept-or-reject dialog, and each row also gets a context-menu listener. The list is raw-typed,
 * so every element must be a KFChatEntity or the cast in getView fails.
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
	Context context;
	private LayoutInflater inflater;
	private List items = null;
	
	/**
	 * The list is held, not copied, so changes to it appear after notifyDataSetChanged.
	 */
	public SubscribeNotificationAdapter(Context context, List conversations) {
		this.context = context;
		this.items = conversations;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubscribeViewHolder subscribeViewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_subscribe_notification_item"), null);
			subscribeViewHolder = new SubscribeViewHolder();
			subscribeViewHolder.nameView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("recent_name"));
			convertView.setTag(subscribeViewHolder);
		} else {
			subscribeViewHolder = (SubscribeViewHolder) convertView.getTag();
		}

		// The entity is read on every bind and the click listener is recreated, so a recycled row
		// acts on the request it now shows.
		KFChatEntity entity = (KFChatEntity) items.get(position);		
		subscribeViewHolder.nameView.setText(entity.getText()+" 请求添加您为好友");
		subscribeViewHolder.nameView.setTextColor(Color.BLACK);
		
		convertView.setOnClickListener(new SubscribeClickListener(this, entity));
		
		convertView.setOnCreateContextMenuListener(new ContextMenuCreateListener(this));

		return convertView;
	}

}
