package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 34: addFriend, isFollowed, getFriends (XMPP.PRESENCE_CHANGED), removeFriend. */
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

        host.broadcasts.clear();
        host.until("followed", 30000, () -> {
            KFIMInterfaces.isFollowed(peer.name, host.app);
            host.pump();
            return "true".equals(Im.result(host, IS_FOLLOWED));
        });

        KFIMInterfaces.getFriends(host.app);
        host.until("friend list", 30000, () -> {
            for (android.content.Intent friend : host.heard(Im.PRESENCE_CHANGED)) {
                if (String.valueOf(friend.getStringExtra("userid")).startsWith(peer.name)) {
                    return true;
                }
            }
            return false;
        });

        KFIMInterfaces.removeFriend(peer.name, host.app);
        host.until("removed", 30000, () -> "true".equals(Im.result(host, REMOVE_FRIEND)));
    }
}
