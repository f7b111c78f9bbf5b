/*
 * Checks KFAPIs state queries that need no server, on a fresh application. Unread counts come from
 * rows stored directly through KFMessageHelper. The login, connection, domain, notification and
 * username queries are read against KFSettingsManager.
 */
package com.zaltetro.lib.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KFAPIsStateTest {

    @Test
    public void countsTheUnreadRowsOfOneWorkgroupOnly() {
        Context context = RuntimeEnvironment.getApplication();
        KFMessageHelper helper = KFMessageHelper.getMessageHelper(context);

        // agent messages (issend 0): two unread and one read in c1_sales, one unread in c1_support
        helper.addMessage("s1", "c1_sales", "agent1", "hello", 0, 0, 2, "0");
        helper.addMessage("s1", "c1_sales", "agent1", "are you there?", 0, 0, 2, "0");
        helper.addMessage("s1", "c1_sales", "agent1", "seen already", 0, 1, 2, "0");
        helper.addMessage("s2", "c1_support", "agent2", "other workgroup", 0, 0, 2, "0");

        // The pair ("c1", "sales") selects only rows stored under "c1_sales". The read row and the
        // c1_support row are left out, giving 2.
        assertEquals(2, KFAPIs.getUnreadMessageCount("c1", "sales", context));
        assertEquals(1, KFAPIs.getUnreadMessageCount("c1", "support", context));
        // A company with no stored rows counts 0.
        assertEquals(0, KFAPIs.getUnreadMessageCount("c2", "sales", context));
    }

    @Test
    public void settingsAndStateBeforeAnyLogin() {
        Context context = RuntimeEnvironment.getApplication();
        KFSettingsManager settings = KFSettingsManager.getSettingsManager(context);

        assertFalse(KFAPIs.hasUserOnceLogined(context));
        assertFalse(KFAPIs.isConnected());
        assertFalse(KFAPIs.isChatActivityActive());
        assertEquals("xmpp.support-desk.example", settings.getAppDomain());

        KFAPIs.enableIPServerMode(true, context);
        assertTrue(settings.isIpServerModeEnabled());
        // With IP-server mode off again, the workgroup domain is "workgroup." followed by the app
        // domain asserted above.
        KFAPIs.enableIPServerMode(false, context);
        assertEquals("workgroup.xmpp.support-desk.example", settings.getAppWorkgroupDomain());

        KFAPIs.setIfShowNotification("c1_sales", false, context);
        assertFalse(settings.getIfShowNotification("c1_sales"));
        // The flag is kept per workgroup, and one never set reads true.
        assertTrue(settings.getIfShowNotification("c1_support"));

        // getUsername trims the stored name. Yet a stored " v " still does not count as a past
        // login, while "visitor1" below does.
        settings.setUsername(" v ");
        assertEquals("v", KFAPIs.getUsername(context));
        assertFalse(KFAPIs.hasUserOnceLogined(context));
        settings.setUsername("visitor1");
        assertTrue(KFAPIs.hasUserOnceLogined(context));
    }
}
