package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zaltetro.lib.service.AppService;
import com.zaltetro.lib.service.UsernameAndKefu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 38: the simple chat app signs in through its app-key check, which the licence stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class SimpleChatAppTest {

    @Test
    public void refusedAppKeyShowsTheRefusal() throws Exception {
        final Host host = new Host();
        // Android hands a bound client the service's binder, the XmppFacade
        Intent bind = new Intent(host.app, AppService.class);
        AppService service = Robolectric.buildService(AppService.class, bind).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AppService.class), service.onBind(bind));

        Intent start = new Intent(host.app, ChatActivity.class);
        start.putExtra("com.zaltetro.lib.username.serialize",
                new UsernameAndKefu("visitor", "agent@im.example"));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, start);
        final ChatActivity chat = controller.setup().get();

        host.until("the refusal", 30000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(ResourceHelper.getInstance(host.app).getStringId("zaltetro_appkey_is_invalide")),
                ShadowToast.getTextOfLatestToast());
        assertFalse(chat.sendButton.isEnabled());
    }
}
