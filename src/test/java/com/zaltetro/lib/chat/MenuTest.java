/*
 * Opens c1/sales with the menu flag on, waits up to ten seconds for the show-menu button to become
 * visible, and opens the bottom menu bar. Each of the three buttons must carry its label from the
 * table below. A click on it must start KFWebBrowserActivity, which shows that label as its title
 * and loads the matching address.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** the workgroup's three quick links become menu buttons, each opening the web screen on its page. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuButtonsOpenTheirPages() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        // Here menu is true and robot is false, so ChatScreen.open holds the service looper while
        // the screen is built.
        final KFChatActivity chat = ChatScreen.open(host, "sales", 0, null, true, false).get();

        host.until("the menu button", 10000, () -> ChatScreen.view(chat, "zaltetro_inputbar_showmenu").getVisibility() == View.VISIBLE);
        ChatScreen.view(chat, "zaltetro_inputbar_showmenu").performClick();
        assertEquals(View.VISIBLE, ChatScreen.view(chat, "zaltetro_bottom_menubar").getVisibility());

        String[][] menu = { { "Shop", "http://www.support-desk.example/shop" },
                { "Orders", "http://www.support-desk.example/orders" }, { "Help", "http://www.support-desk.example/help" } };
        for (int i = 0; i < 3; i++) {
            // The button ids are numbered from 1, so row i of the table maps to
            // zaltetro_menubar_menubtn_(i+1).
            Button button = (Button) ChatScreen.view(chat, "zaltetro_menubar_menubtn_" + (i + 1));
            assertEquals(menu[i][0], button.getText().toString());
            button.performClick();
            Intent intent = shadowOf(chat).getNextStartedActivity();
            assertEquals(KFWebBrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(Arrays.asList(menu[i]), ChatScreen.webScreen(intent));
        }
    }
}
