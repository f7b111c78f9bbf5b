/*
 * Drives the privacy-list calls of KFIMInterfaces against a Peer. A first message proves delivery
 * works, and isBlocked reports false before any list exists. Two blockUser calls in a row still
 * leave the peer blocked, and a message sent while blocked must not arrive within 3 s. After
 * unblockUser the query returns false and a new message arrives. isBlocked answers by broadcast,
 * so later queries clear the recorded broadcasts and poll Im.result.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** blockUser / isBlocked / unblockUser through the privacy list "blacklist". */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    static final String IS_BLOCKED = "com.zaltetro.lib.action.im.IS_BLOCKED";
    static final String MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";

    /**
     * Scans every recorded MESSAGE_RECEIVED broadcast for an exact body match. AccountChatTest
     * uses it too.
     */
    static boolean heard(Host host, String body) {
        for (android.content.Intent message : host.heard(MESSAGE_RECEIVED)) {
            if (body.equals(message.getStringExtra("body"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void blockTwiceThenUnblock() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, IS_BLOCKED, MESSAGE_RECEIVED);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);
        peer.say(name, "before the block");
        host.until("message before the block", 30000, () -> heard(host, "before the block"));

        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("not blocked (no list yet)", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("false", Im.result(host, IS_BLOCKED));

        KFIMInterfaces.blockUser(peer.name, host.app);
        // A repeated block must neither fail nor undo the first, which the true answer below
        // checks.
        KFIMInterfaces.blockUser(peer.name, host.app);
        // Clearing drops the earlier false answer, so Im.result stays null until the new answer
        // comes instead of returning the old one at once.
        host.broadcasts.clear();
        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("blocked", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("true", Im.result(host, IS_BLOCKED));

        // a blocked user's message no longer arrives
        peer.say(name, "while blocked");
        // A message that got through despite the block would be recorded within this fixed 3 s of
        // pumping.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(50);
        }
        assertFalse(heard(host, "while blocked"));

        KFIMInterfaces.unblockUser(peer.name, host.app);
        host.broadcasts.clear();
        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("unblocked", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("false", Im.result(host, IS_BLOCKED));
        peer.say(name, "after the block");
        host.until("message after the block", 30000, () -> heard(host, "after the block"));
    }
}
