/*
 * Checks that the visitor calls of KFInterfaces take effect. The online check for c1_support
 * answers with a broadcast naming that workgroup as offline. A vCard field set by the visitor is
 * read back from the server over the peer's connection, and the nickname lands in
 * KFSettingsManager. Logout must produce a connection-change broadcast.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KFInterfaces (001): checkKeFuIsOnline, setVCardField, setVisitorNickname, Logout reach the service. */
@RunWith(RobolectricTestRunner.class)
public class VisitorApiTest {

    static final String ONLINE_STATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";

    @Test
    public void visitorCallsHandedOn() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, ONLINE_STATUS);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);

        // c1_support's agent never signs in during the tests
        KFInterfaces.checkKeFuIsOnline("c1_support", host.app);
        host.until("online status", 30000, () -> !host.heard(ONLINE_STATUS).isEmpty());
        assertEquals("c1_support", host.heard(ONLINE_STATUS).get(0).getStringExtra("from"));
        assertEquals("false", host.heard(ONLINE_STATUS).get(0).getStringExtra("onlinestatus"));

        KFInterfaces.setVCardField("NICKNAME", "Visitor V", host.app);
        // Saving happens asynchronously, so the card is loaded afresh on each poll until the
        // nickname shows.
        host.until("card saved", 30000, () -> {
            VCard card = new VCard();
            card.load(peer.connection, name + "@" + Peer.DOMAIN);
            return "Visitor V".equals(card.getField("NICKNAME"));
        });

        KFInterfaces.setVisitorNickname("Vis", host.app);
        host.until("nickname set", 30000, () -> "Vis".equals(KFSettingsManager.getSettingsManager(host.app).getNickname()));

        KFInterfaces.Logout(host.app);
        host.until("signed out", 30000, () -> {
            for (Intent change : host.broadcasts) {
                // getIntExtra's default of 0 keeps broadcasts without these extras from matching.
                // Every recorded broadcast is searched, so the change need not be the latest one.
                if (change.getIntExtra("old_state", 0) == 4 && change.getIntExtra("new_state", 0) == 1) {
                    return true;
                }
            }
            return false;
        });
    }
}
