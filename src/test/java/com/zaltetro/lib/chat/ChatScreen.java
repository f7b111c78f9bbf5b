package com.zaltetro.lib.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Signs a visitor in and opens the chat with c1/sales the way a host app does. */
class ChatScreen {

    static final String CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";

    static void signIn(final Host host) throws Exception {
        KFAPIs.loginWithUserID("visitor" + UUID.randomUUID().toString().substring(0, 8), host.app);
        host.until("connected", 30000, () -> {
            List<Intent> changes = host.heard(CONNECTION_CHANGED);
            return !changes.isEmpty() && changes.get(changes.size() - 1).getIntExtra("new_state", 0) == 3;
        });
    }

    /** A host app's screen calls KFAPIs.startChat; the activity it asks for is started. */
    static ActivityController<KFChatActivity> open(Host host, int count) {
        return open(host, count, null);
    }

    static ActivityController<KFChatActivity> open(Host host, int count, String product) {
        return open(host, "sales", count, product);
    }

    static ActivityController<KFChatActivity> open(Host host, String workgroup, int count, String product) {
        Activity hostScreen = Robolectric.buildActivity(Activity.class).setup().get();
        KFAPIs.startChat(hostScreen, "c1", workgroup, "Sales desk", product, false, count, null, null, false, false, null);
        Intent intent = shadowOf(hostScreen).getNextStartedActivity();
        ActivityController<KFChatActivity> controller = Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        // as on a device, the input box has the focus when the screen opens
        view(controller.get(), "zaltetro_inputbar_edittext").requestFocus();
        return controller;
    }

    /** Waits until the agent has taken the chat: the session is saved and the waiting page is gone. */
    static void untilAgentJoined(Host host, KFChatActivity chat) throws Exception {
        host.until("an agent took the chat", 30000, () ->
                KFSettingsManager.getSettingsManager(host.app).getChatSessionId("c1_sales").length() > 0
                        && view(chat, "zaltetro_progressbar_layout").getVisibility() == View.GONE);
    }

    static View view(KFChatActivity activity, String name) {
        return activity.findViewById(KFResUtil.getResofR(activity).getId(name));
    }

    /** The messages the screen's list shows, oldest first. */
    static List<String> rows(KFChatActivity activity) {
        ListView list = ((KFPullToRefreshListView) activity.findViewById(
                KFResUtil.getResofR(activity).getId("zaltetro_message_content_listview"))).getRefreshableView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((KFChatEntity) list.getAdapter().getItem(i)).getContent());
        }
        return rows;
    }
}
