/*
 * Checks the chat screen's top-right button and the clear-history path through the settings
 * screen. HostCallBack plays the host app: while useDefault is false, the button only counts a
 * click and starts nothing. Once it is true, the chat starts KFSettingsActivity for a result
 * carrying comId and workgroupname. Confirming the clear dialog empties the c1_sales rows in
 * KFMessageHelper. Leaving settings with the back key returns doclear=true, which the chat must
 * act on by emptying its list.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.interfaces.KFCallBack;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFSettingsActivity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** the chat's top-right button goes to the host when it declines the default, else opens the settings, whose confirmed clear empties c1_sales and the chat. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A host app's callback that declines or takes the default action of the top-right button. */
    static class HostCallBack implements KFCallBack {
        /**
         * Read through useTopRightBtnDefaultAction, so flipping it between two presses switches
         * the path the chat takes.
         */
        boolean useDefault;
        /**
         * Counts OnChatActivityTopRightButtonClicked calls; the test expects exactly one, from the
         * press made while the default is declined.
         */
        int clicks;
        public void OnTopDetailClicked() {}
        public boolean useTopRightBtnDefaultAction() { return useDefault; }
        public void OnChatActivityTopRightButtonClicked() { clicks++; }
        public boolean userSelfFaqAction() { return false; }
        public void OnFaqButtonClicked() {}
        public void OnEcGoodsInfoClicked(String goodsCallbackId) {}
        public void OnECGoodsImageViewClicked(String goodsImageViewURL) {}
        public void OnECGoodsTitleDetailClicked(String goodsTitleDetail) {}
        public void OnECGoodsPriceClicked(String goodsPrice) {}
    }

    @Test
    public void hostButtonOrSettingsThatClearHistory() throws Exception {
        final Host host = new Host(Screens.CONNECTION_CHANGED);
        Screens.signIn(host);
        Activity hostScreen = Screens.hostScreen();
        HostCallBack callBack = new HostCallBack();
        // startChat only records an intent on the host screen; the chat is built from it next,
        // with callBack as the last argument.
        KFAPIs.startChat(hostScreen, "c1", "sales", "t", null, false, 0, null, null, true, false, callBack);
        final KFChatActivity chat = Robolectric.buildActivity(KFChatActivity.class, Screens.started(hostScreen)).setup().get();
        ((EditText) Screens.view(chat, "zaltetro_inputbar_edittext")).setText("When will my order arrive?");
        // Pressing zaltetro_inputbar_plus with text entered is what leads to the robot answer
        // awaited below.
        Screens.view(chat, "zaltetro_inputbar_plus").performClick();
        final String found = Screens.string(chat, "zaltetro_robot_founded_answers");
        // This wait ensures c1_sales holds at least one row, so the later count of zero proves the
        // clear rather than an empty start.
        host.until("the robot's answer", 10000, () -> KFMessageHelper.getMessages("c1_sales", 0, 100).stream()
                .anyMatch(row -> row.getContent().contains(found)));

        Screens.view(chat, "zaltetro_titlebar_rightbtn").performClick();
        assertEquals(1, callBack.clicks);
        // With the default declined, the button must start no activity at all.
        assertNull(shadowOf(chat).getNextStartedActivity());

        callBack.useDefault = true;
        Screens.view(chat, "zaltetro_titlebar_rightbtn").performClick();
        // Settings is started for a result; the request intent is kept to hand the reply back to
        // the chat later.
        ShadowActivity.IntentForResult forResult = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(KFSettingsActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("c1", forResult.intent.getStringExtra("comId"));
        assertEquals("sales", forResult.intent.getStringExtra("workgroupname"));
        KFSettingsActivity settings = Robolectric.buildActivity(KFSettingsActivity.class, forResult.intent).setup().get();

        Screens.view(settings, "zaltetro_clear_message_records").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The chat's list still has rows while the dialog waits for an answer.
        assertTrue(rows(chat) > 0);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(0, KFMessageHelper.getMessages("c1_sales", 0, 100).size());

        // Leaving through onKeyDown with KEYCODE_BACK sets the result intent read next.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("doclear", false));
        // receiveResult delivers the settings result to the chat's onActivityResult for the
        // original request, so the chat must empty its own list on doclear.
        shadowOf(chat).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        assertEquals(0, rows(chat));
    }

    /**
     * Counts adapter rows of the chat list, reached through the pull-to-refresh wrapper's
     * getRefreshableView.
     */
    static int rows(KFChatActivity chat) {
        return ((KFPullToRefreshListView) Screens.view(chat, "zaltetro_message_content_listview")).getRefreshableView().getAdapter().getCount();
    }
}
