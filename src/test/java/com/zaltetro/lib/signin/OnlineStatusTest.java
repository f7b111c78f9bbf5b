/*
 * Asks for the c1 sales workgroup's status twice through checkKeFuIsOnlineAsync, whose answers
 * arrive as WORKGROUP_ONLINESTATUS broadcasts. The first, with no agent signed in, must come from
 * c1_sales and say false. The second is sent while agent1 is logged in over a separate Smack
 * connection and must say true. The finally block disconnects the agent even when an assertion
 * fails.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** checkKeFuIsOnlineAsync answers whether an agent of the workgroup is signed in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStatusTest {

    static final String ONLINE_STATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";

    @Test
    public void workgroupIsOnlineOnlyWhileItsAgentIsSignedIn() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED, ONLINE_STATUS);
        KFAPIs.loginWithUserID(SignIn.newName("member"), host.app);
        host.until("connected", 30000, () -> SignIn.reached(host, 3));

        KFAPIs.checkKeFuIsOnlineAsync("c1", "sales", host.app);
        // Waiting for exactly one broadcast keeps the two answers apart by list index.
        host.until("first answer", 10000, () -> host.heard(ONLINE_STATUS).size() == 1);
        assertEquals("c1_sales", host.heard(ONLINE_STATUS).get(0).getStringExtra("from"));
        // The status is read as the string false or true, not as a boolean extra.
        assertEquals("false", host.heard(ONLINE_STATUS).get(0).getStringExtra("onlinestatus"));

        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.support-desk.example", 5222);
        // Security is disabled so the plain connection to port 5222 logs in without TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection agent = new XMPPConnection(config);
        agent.connect();
        agent.login("agent1", "agent1-pass", "desk");
        try {
            KFAPIs.checkKeFuIsOnlineAsync("c1", "sales", host.app);
            host.until("second answer", 10000, () -> host.heard(ONLINE_STATUS).size() == 2);
            assertEquals("true", host.heard(ONLINE_STATUS).get(1).getStringExtra("onlinestatus"));
        } finally {
            agent.disconnect();
        }
    }
}
