package com.zaltetro.lib.interfaces;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaltetro.lib.db.KFMessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KFAPIsUnreadTest {

    @Test
    public void countsTheUnreadRowsOfOneWorkgroupOnly() {
        Context context = RuntimeEnvironment.getApplication();
        KFMessageHelper helper = KFMessageHelper.getMessageHelper(context);

        // agent messages (issend 0): two unread and one read in c1_sales, one unread in c1_support
        helper.addMessage("s1", "c1_sales", "agent1", "hello", 0, 0, 2, "0");
        helper.addMessage("s1", "c1_sales", "agent1", "are you there?", 0, 0, 2, "0");
        helper.addMessage("s1", "c1_sales", "agent1", "seen already", 0, 1, 2, "0");
        helper.addMessage("s2", "c1_support", "agent2", "other workgroup", 0, 0, 2, "0");

        assertEquals(2, KFAPIs.getUnreadMessageCount("c1", "sales", context));
        assertEquals(1, KFAPIs.getUnreadMessageCount("c1", "support", context));
        assertEquals(0, KFAPIs.getUnreadMessageCount("c2", "sales", context));
    }
}
