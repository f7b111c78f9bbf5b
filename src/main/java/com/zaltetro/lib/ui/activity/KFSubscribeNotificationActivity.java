package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.adapter.SubscribeNotificationAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;

/**
 * The pending friend requests that PresencePacketListener stored (a row each under
 * "zaltetro_subscribe_notification_message", its text the requester's name); a tap offers accept
 * or reject (SubscribeNotificationAdapter and its listeners), which call refreshList.
 */
public class KFSubscribeNotificationActivity extends Activity {

    public static final String SUBSCRIBE_NOTIFICATION = "zaltetro_subscribe_notification_message";

    ListView listView;
    ArrayList<KFChatEntity> requests = new ArrayList<KFChatEntity>();
    SubscribeNotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        KFMessageHelper.getMessageHelper(this);
        adapter = new SubscribeNotificationAdapter(this, requests);
        listView.setAdapter(adapter);
        refreshList();
    }

    public void refreshList() {
        requests.clear();
        requests.addAll(KFMessageHelper.getMessages(SUBSCRIBE_NOTIFICATION, 0, 100));
        adapter.notifyDataSetChanged();
    }
}
