/*
 * Drives the friend calls of KFIMInterfaces against a second live account. The peer must first
 * read as not followed. A friend request then reaches the peer, who answers with a subscribed
 * presence, after which isFollowed must turn "true". The friend list must then name the peer once,
 * and removal must answer "true". Each answer comes back as a broadcast read through Im.result, so
 * every step waits for it before asserting.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** addFriend, isFollowed, getFriends (XMPP.PRESENCE_CHANGED), removeFriend. */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

    static final String IS_FOLLOWED = "com.zaltetro.lib.action.im.IS_FOLLOWED";
    static final String REMOVE_FRIEND = "com.zaltetro.lib.action.im.REMOVE_FRIEND";

    @Test
    public void addCheckListRemove() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, Im.PRESENCE_CHANGED, IS_FOLLOWED, REMOVE_FRIEND);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);

        KFIMInterfaces.isFollowed(peer.name, host.app);
        host.until("not followed yet", 30000, () -> Im.result(host, IS_FOLLOWED) != null);
        assertEquals("false", Im.result(host, IS_FOLLOWED));

        // the request reaches the peer, who accepts it
        KFIMInterfaces.addFriend(peer.name, "Peer", host.app);
        host.until("peer asked", 30000, () -> peer.gotPresence(Presence.Type.subscribe, name));
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo(name + "@" + Peer.DOMAIN);
        peer.connection.sendPacket(subscribed);

        // Drops the earlier "false" answer so the poll below only sees answers to the queries it
        // sends itself.
        host.broadcasts.clear();
        // The accepted subscription takes effect on the server asynchronously, so each poll sends
        // a fresh query and pumps before reading the answer.
        host.until("followed", 30000, () -> {
            KFIMInterfaces.isFollowed(peer.name, host.app);
            host.pump();
            return "true".equals(Im.result(host, IS_FOLLOWED));
        });

        // the friend list (its entries carry the friend's name) comes once
        host.broadcasts.clear();
        KFIMInterfaces.getFriends(host.app);
        host.until("friend list", 30000, () -> listed(host, peer) > 0);
        // The half-second pause and second pump let any repeated friend-list broadcast arrive, so
        // the count of 1 also catches duplicates.
        Thread.sleep(500);
        host.pump();
        assertEquals(1, listed(host, peer));

        KFIMInterfaces.removeFriend(peer.name, host.app);
        host.until("removed", 30000, () -> "true".equals(Im.result(host, REMOVE_FRIEND)));
    }

    static int listed(Host host, Peer peer) {
        int entries = 0;
        for (android.content.Intent friend : host.heard(Im.PRESENCE_CHANGED)) {
            // String.valueOf turns a missing userid into "null" instead of failing, and startsWith
            // lets a userid with more text after the peer's name still match.
            if (friend.getStringExtra("name") != null && String.valueOf(friend.getStringExtra("userid")).startsWith(peer.name)) {
                entries++;
            }
        }
        return entries;
    }
}
