/*
 * Covers the account lifecycle through KFIMInterfaces: register's error codes, a chat message to a
 * Peer, Logout, and delivery of a message held while signed out. Logout is confirmed by a
 * CONNECTION_CHANGED broadcast from state 4 to 1. For the next 5 s broadcasts are pumped to show
 * nothing arrives and the last state stays 1. A new login then brings the held message.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** register (each code), login, sendTextMessage to another user, Logout until the next login. */
@RunWith(RobolectricTestRunner.class)
public class AccountChatTest {

    @Test
    public void registerLoginSendLogout() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, BlacklistTest.MESSAGE_RECEIVED);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);

        // An existing name gives -400003, a three-letter name -400001 and a three-letter password
        // -400002. Each other argument is valid or fresh, so only the field under test differs.
        assertEquals(-400003, KFIMInterfaces.register(name, "secret1"));
        assertEquals(-400001, KFIMInterfaces.register("abc", "secret1"));
        assertEquals(-400002, KFIMInterfaces.register(Peer.newName("imuser"), "abc"));

        KFIMInterfaces.sendTextMessage("hello from the sdk", peer.name, "chat", host.app);
        host.until("peer received", 30000, () -> peer.got("hello from the sdk"));
        // The sender's full JID must begin with the registered name and @, whatever resource
        // follows.
        assertTrue(peer.messages.get(0).getFrom().startsWith(name + "@"));

        // DISCONNECT: the connection goes down (4 -> 1) and stays down; what is sent meanwhile
        // waits on the server until the next login
        KFIMInterfaces.Logout(host.app);
        host.until("signed out", 30000, () -> {
            for (android.content.Intent change : host.broadcasts) {
                if (change.getIntExtra("old_state", 0) == 4 && change.getIntExtra("new_state", 0) == 1) {
                    return true;
                }
            }
            return false;
        });
        peer.say(name, "while you were out");
        // Absence cannot be awaited, so broadcasts are pumped for a fixed 5 s to give a wrongly
        // delivered message time to be recorded.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(100);
        }
        assertTrue(Im.reached(host, 1));
        assertFalse(BlacklistTest.heard(host, "while you were out"));
        KFIMInterfaces.login(name, "secret1", host.app);
        host.until("the message at the next login", 30000, () -> BlacklistTest.heard(host, "while you were out"));
    }
}
