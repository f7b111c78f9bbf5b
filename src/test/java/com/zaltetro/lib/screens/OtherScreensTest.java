/*
 * Opens four SDK screens under Robolectric and checks how they use their intent extras. The center
 * is reached through KFAPIs.kefuCenter and the profile from a hand-built intent, and each closes
 * on its title-bar back button. The rate screen has a chat session id saved for c1_sales. It
 * refuses a rating without a comment with a toast, then sends one with a comment, which must
 * appear in the server's ratings data with that session. The browser loads the url extra in menu
 * mode, and in link mode it loads the url after zaltetro_uid= in the app's url scheme.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFProfileActivity;
import com.zaltetro.lib.ui.activity.KFRateActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshWebView;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** the support center, the profile, the rate screen (rate5 at the workgroup) and the web browser in menu and link mode. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void centerAndProfileOpenAndClose() {
        Activity hostScreen = Screens.hostScreen();
        // kefuCenter shows nothing itself; Screens.started reads the intent it handed to the host
        // screen, and the class check proves which activity that intent targets.
        KFAPIs.kefuCenter(hostScreen, "c1", "sales");
        Intent intent = Screens.started(hostScreen);
        assertEquals(KFCenterActivity.class.getName(), intent.getComponent().getClassName());
        KFCenterActivity center = Robolectric.buildActivity(KFCenterActivity.class, intent).setup().get();
        Screens.view(center, "zaltetro_titlebar_back_btn").performClick();
        assertTrue(center.isFinishing());

        // The profile is built from its own intent carrying only an agentname extra, not through
        // KFAPIs.
        KFProfileActivity profile = Robolectric.buildActivity(KFProfileActivity.class,
                new Intent(hostScreen, KFProfileActivity.class).putExtra("agentname", "agent1")).setup().get();
        Screens.view(profile, "zaltetro_titlebar_back_btn").performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void rateScreenStoresTheRatingWithTheChatSession() throws Exception {
        final Host host = new Host(Screens.CONNECTION_CHANGED);
        Screens.signIn(host);
        // Random session and comment values make the later lookup in the ratings data specific to
        // this run.
        final String session = "c1_sales-" + UUID.randomUUID();
        final String comment = "too slow " + UUID.randomUUID();
        // The key c1_sales matches the comId c1 and workgroupname sales passed to the rate screen;
        // the final check expects this session id in the stored rating.
        KFSettingsManager.getSettingsManager(host.app).setChatSessionId("c1_sales", session);
        KFRateActivity rate = Robolectric.buildActivity(KFRateActivity.class, new Intent(host.app, KFRateActivity.class)
                .putExtra("comId", "c1").putExtra("workgroupname", "sales").putExtra("agentname", "agent1")).setup().get();

        // With button 2 chosen and the comment empty, submit must show the zaltetro_rate_reason
        // text and leave the screen open.
        Screens.view(rate, "zaltetro_ratebtn_2").performClick();
        Screens.view(rate, "zaltetro_rate_comment_submit").performClick();
        assertEquals(Screens.string(rate, "zaltetro_rate_reason"), ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());

        ((EditText) Screens.view(rate, "zaltetro_rate_comment_textedit")).setText(comment);
        Screens.view(rate, "zaltetro_rate_comment_submit").performClick();
        assertTrue(rate.isFinishing());
        // record finds the ratings entry holding the comment; the quoted session id must be inside
        // that same entry.
        host.until("the rating at the workgroup", 10000, () -> Screens.record("ratings", comment).contains("\"" + session + "\""));
    }

    @Test
    public void browserLoadsTheMenuUrlAndTheLinkedUrl() {
        // Menu mode: the title bar text and the loaded url come straight from the extras.
        KFWebBrowserActivity menu = Robolectric.buildActivity(KFWebBrowserActivity.class, new Intent()
                .putExtra("ismenu", true).putExtra("title", "Help").putExtra("url", "http://www.support-desk.example/help")).setup().get();
        assertEquals("Help", ((TextView) Screens.view(menu, "zaltetro_titlebar_title_textview")).getText().toString());
        assertEquals("http://www.support-desk.example/help", shadowOf(webView(menu)).getLastLoadedUrl());

        // a link in a chat row, as KFChatAdapter makes it
        Uri link = Uri.parse(KFUtils.getUrlScheme(menu) + "/?zaltetro_uid=" + "http://www.support-desk.example/shop");
        // Link mode: only the ACTION_VIEW data carries the target, so the browser must take the
        // part after zaltetro_uid= as the page to load.
        KFWebBrowserActivity linked = Robolectric.buildActivity(KFWebBrowserActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals("http://www.support-desk.example/shop", shadowOf(webView(linked)).getLastLoadedUrl());
    }

    /**
     * The WebView sits inside the pull-to-refresh wrapper, so tests take its shadow on
     * getRefreshableView and not on the wrapper view.
     */
    static WebView webView(KFWebBrowserActivity browser) {
        return ((KFPullToRefreshWebView) Screens.view(browser, "zaltetro_web_browser")).getRefreshableView();
    }
}
