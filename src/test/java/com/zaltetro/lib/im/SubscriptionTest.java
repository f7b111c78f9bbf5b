/*
 * Checks the incoming side of a friend request. A peer sends subscribe to the signed-in user, and
 * the app must broadcast it with type "subscribe". It must also list the request as the only
 * pending row in KFSubscribeNotificationActivity. Accepting that row through its dialog must send
 * subscribed back to the peer, send the peer a subscribe of its own, and empty the list.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFSubscribeNotificationActivity;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** a friend request is broadcast, stored, listed; accepting answers it. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    static final String PRESENCE_SUBSCRIBE = "com.zaltetro.lib.action.XMPP.PRESENCE_SUBSCRIBE";

    @Test
    public void requestListedAndAccepted() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, PRESENCE_SUBSCRIBE);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);

        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(name + "@" + Peer.DOMAIN);
        peer.connection.sendPacket(subscribe);
        // The request arrives over the network, so the test waits for its broadcast before reading
        // the first one heard.
        host.until("request broadcast", 30000, () -> !host.heard(PRESENCE_SUBSCRIBE).isEmpty());
        assertEquals("subscribe", host.heard(PRESENCE_SUBSCRIBE).get(0).getStringExtra("type"));

        KFSubscribeNotificationActivity screen = Robolectric.buildActivity(KFSubscribeNotificationActivity.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posts to the main looper before the test starts
        // waiting on the peer.
        shadowOf(Looper.getMainLooper()).idle();

        host.until("peer granted", 30000, () -> peer.gotPresence(Presence.Type.subscribed, name));
        // Accepting also asks the peer back, so the subscription runs both ways.
        host.until("peer asked back", 30000, () -> peer.gotPresence(Presence.Type.subscribe, name));
        // The same adapter is read again: the accepted request is gone from the pending list.
        assertEquals(0, list.getAdapter().getCount());
    }
}
