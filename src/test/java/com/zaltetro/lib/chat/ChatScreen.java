package com.zaltetro.lib.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshWebView;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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
    static ActivityController<KFChatActivity> open(Host host, int count) throws Exception {
        return open(host, count, null);
    }

    static ActivityController<KFChatActivity> open(Host host, int count, String product) throws Exception {
        return open(host, "sales", count, product);
    }

    static ActivityController<KFChatActivity> open(Host host, String workgroup, int count, String product) throws Exception {
        return open(host, workgroup, count, product, false, false);
    }

    static ActivityController<KFChatActivity> open(Host host, String workgroup, int count, String product, boolean menu, boolean robot) throws Exception {
        Activity hostScreen = hostScreen();
        KFAPIs.startChat(hostScreen, "c1", workgroup, "Sales desk", product, menu, count, null, null, robot, false, null);
        return started(hostScreen, menu || robot);
    }

    static Activity hostScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the chat screen that the host screen asked for. With the menu or the robot on, onCreate
     * asks the server, and the stand-ins answer sooner than Robolectric gets to onStart, where the
     * screen starts to listen; on a device the screen is up first, so the SDK's service thread waits
     * here until it is.
     */
    static ActivityController<KFChatActivity> started(Activity hostScreen, boolean asksOnCreate) throws Exception {
        Intent intent = shadowOf(hostScreen).getNextStartedActivity();
        Method serviceLooper = KFMainService.class.getDeclaredMethod("getServiceLooper");
        serviceLooper.setAccessible(true);
        ShadowLooper service = shadowOf((Looper) serviceLooper.invoke(null));
        if (asksOnCreate) {
            service.pause();
        }
        ActivityController<KFChatActivity> controller = Robolectric.buildActivity(KFChatActivity.class, intent).setup();
        if (asksOnCreate) {
            service.unPause();
        }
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

    /** The message text of the list's row at index, as the list draws it. */
    static TextView rowText(KFChatActivity activity, int index) {
        ListView list = ((KFPullToRefreshListView) view(activity, "zaltetro_message_content_listview")).getRefreshableView();
        View row = list.getAdapter().getView(index, null, list);
        return (TextView) row.findViewById(KFResUtil.getResofR(activity).getId("zaltetro_message_item_content"));
    }

    /** Taps the link span of the text that covers the given words. */
    static void tap(TextView text, String words) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (words.equals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("no link on \"" + words + "\" in " + spanned);
    }

    /** Types the text and presses send. */
    static void say(KFChatActivity activity, String text) {
        ((EditText) view(activity, "zaltetro_inputbar_edittext")).setText(text);
        view(activity, "zaltetro_inputbar_plus").performClick();
    }

    /** Opens the web screen that the intent asks for; gives its title and the address it loads. */
    static List<String> webScreen(Intent intent) {
        KFWebBrowserActivity web = Robolectric.buildActivity(KFWebBrowserActivity.class, intent).setup().get();
        KFResUtil res = KFResUtil.getResofR(web);
        return Arrays.asList(((TextView) web.findViewById(res.getId("zaltetro_titlebar_title_textview"))).getText().toString(),
                shadowOf(((KFPullToRefreshWebView) web.findViewById(res.getId("zaltetro_web_browser"))).getRefreshableView()).getLastLoadedUrl());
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
