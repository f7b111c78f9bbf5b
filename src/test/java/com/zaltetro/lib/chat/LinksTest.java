/*
 * Checks the three kinds of link in a stored agent row. Tapping the web address must start an
 * intent with the zaltetro scheme and the address in its zaltetro_uid query. That intent must
 * resolve to KFWebBrowserActivity, which shows the address as both its title and its loaded page.
 * A mail activity is registered before the mail address is tapped, and that tap must start a
 * mailto intent. The phone number's tap must give a tel: Uri with the spaces and dash removed.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** a web link in a row opens the web screen through the app's link scheme; mail and phone links open their apps. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void webMailAndPhoneLinksOpenTheirScreens() throws Exception {
        Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        KFMessageHelper.getMessageHelper(host.app).addMessage("s1", "c1_sales", "agent1",
                "Read http://www.support-desk.example/help, write to help@support-desk.example or call +1 650-253-0000", 0, 1, 2, "0");
        KFChatActivity chat = ChatScreen.open(host, 10).get();
        // Row 0 is the message stored just above; rowText builds it through the list's adapter, so
        // its link spans are present.
        TextView text = ChatScreen.rowText(chat, 0);

        ChatScreen.tap(text, "http://www.support-desk.example/help");
        Intent link = shadowOf(chat).getNextStartedActivity();
        assertEquals(Uri.parse("zaltetro://com.zaltetro.lib/?zaltetro_uid=http://www.support-desk.example/help"), link.getData());
        assertEquals(KFWebBrowserActivity.class.getName(), chat.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(Arrays.asList("http://www.support-desk.example/help", "http://www.support-desk.example/help"),
                ChatScreen.webScreen(link));

        // a device with a mail app
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@support-desk.example")), mailApp);
        ChatScreen.tap(text, "help@support-desk.example");
        assertEquals(Uri.parse("mailto:help@support-desk.example"), shadowOf(chat).getNextStartedActivity().getData());

        ChatScreen.tap(text, "+1 650-253-0000");
        assertEquals(Uri.parse("tel:+16502530000"), shadowOf(chat).getNextStartedActivity().getData());
    }
}
