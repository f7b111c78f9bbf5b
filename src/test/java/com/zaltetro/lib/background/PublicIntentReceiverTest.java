/*
 * Sends the public SEND action with no extras, then pumps Host for up to 30 seconds until KFAPIs
 * reports a connection.
 */
package com.zaltetro.lib.background;

import android.content.Intent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the public SEND broadcast signs the visitor in through KFPublicIntentReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PublicIntentReceiverTest {

    @Test
    public void sendBroadcastSignsTheVisitorIn() throws Exception {
        Host host = new Host();

        host.app.sendBroadcast(new Intent("com.zaltetro.lib.action.SEND"));

        // On a timeout the test fails with the heard list, which is empty here since Host watches
        // no actions.
        host.until("the visitor connected", 30000, () -> KFAPIs.isConnected());
    }
}
