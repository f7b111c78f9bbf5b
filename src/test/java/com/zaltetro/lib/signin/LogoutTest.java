/*
 * Logs a fresh member in, waits for connected state 3, then calls KFAPIs.Logout and waits for
 * state 1. IS_LOGOUT must then be true and getUsername must return "", so logging out both drops
 * the connection and forgets the user.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout clears the credentials and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutDisconnectsAndForgetsTheUser() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED);
        KFAPIs.loginWithUserID(SignIn.newName("member"), host.app);
        host.until("connected", 30000, () -> SignIn.reached(host, 3));

        KFAPIs.Logout(host.app);

        // The disconnect is reported through a CONNECTION_CHANGED broadcast, so the test polls for
        // state 1 rather than checking at once.
        host.until("disconnected", 30000, () -> SignIn.reached(host, 1));
        assertTrue(KFAPIs.IS_LOGOUT);
        assertEquals("", KFAPIs.getUsername(host.app));
    }
}
