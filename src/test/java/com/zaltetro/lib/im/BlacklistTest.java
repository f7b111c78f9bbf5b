package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 36: blockUser / isBlocked / unblockUser through the privacy list "blacklist". */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    static final String IS_BLOCKED = "com.zaltetro.lib.action.im.IS_BLOCKED";

    @Test
    public void blockTwiceThenUnblock() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, IS_BLOCKED);
        final Peer peer = new Peer();
        Im.signIn(host);

        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("not blocked (no list yet)", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("false", Im.result(host, IS_BLOCKED));

        KFIMInterfaces.blockUser(peer.name, host.app);
        KFIMInterfaces.blockUser(peer.name, host.app);
        host.broadcasts.clear();
        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("blocked", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("true", Im.result(host, IS_BLOCKED));

        KFIMInterfaces.unblockUser(peer.name, host.app);
        host.broadcasts.clear();
        KFIMInterfaces.isBlocked(peer.name, host.app);
        host.until("unblocked", 30000, () -> Im.result(host, IS_BLOCKED) != null);
        assertEquals("false", Im.result(host, IS_BLOCKED));
    }
}
