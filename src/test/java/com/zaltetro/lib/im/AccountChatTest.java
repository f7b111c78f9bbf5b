package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 33: register (each code), login, sendTextMessage to another user, Logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountChatTest {

    @Test
    public void registerLoginSendLogout() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);

        assertEquals(-400003, KFIMInterfaces.register(name, "secret1"));
        assertEquals(-400001, KFIMInterfaces.register("abc", "secret1"));
        assertEquals(-400002, KFIMInterfaces.register(Peer.newName("imuser"), "abc"));

        KFIMInterfaces.sendTextMessage("hello from the sdk", peer.name, "chat", host.app);
        host.until("peer received", 30000, () -> peer.got("hello from the sdk"));
        assertTrue(peer.messages.get(0).getFrom().startsWith(name + "@"));

        // DISCONNECT: the connection goes down (4 -> 1); KFIMInterfaces.Logout does not set
        // IS_LOGOUT, so the keep-alive may sign in again afterwards
        KFIMInterfaces.Logout(host.app);
        host.until("signed out", 30000, () -> {
            for (android.content.Intent change : host.broadcasts) {
                if (change.getIntExtra("old_state", 0) == 4 && change.getIntExtra("new_state", 0) == 1) {
                    return true;
                }
            }
            return false;
        });
    }
}
