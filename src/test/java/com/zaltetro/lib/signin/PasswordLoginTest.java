/*
 * Registers a fresh name with secret1, then logs in with a wrong password. It waits until
 * IS_LOGOUT is set and the last state is 1, with isConnected false. A second login with the right
 * password must reach state 3 and clear IS_LOGOUT, so a refused attempt does not block a later
 * one.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.xmpp.XmppAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** loginWithUsernameAndPassword; a refused password sets IS_LOGOUT and stops. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    @Test
    public void rightPasswordConnectsWrongPasswordLogsOut() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED, SignIn.REGISTER_RESULT);
        final String name = SignIn.newName("member");
        KFAPIs.registerWithUsernameAndPassword(name, "secret1", host.app);
        // The login below needs the account to exist, so the register broadcast is awaited first.
        host.until("registered", 30000, () -> !host.heard(SignIn.REGISTER_RESULT).isEmpty());

        KFAPIs.loginWithUsernameAndPassword(name, "wrongpw", host.app);
        host.until("refused", 30000, () -> KFAPIs.IS_LOGOUT && SignIn.reached(host, 1));
        assertFalse(KFAPIs.isConnected());

        KFAPIs.loginWithUsernameAndPassword(name, "secret1", host.app);
        host.until("connected", 30000, () -> SignIn.reached(host, 3));
        // IS_LOGOUT is static; the successful login must reset the value the refused attempt left.
        assertFalse(KFAPIs.IS_LOGOUT);
        assertTrue(KFAPIs.isConnected());
    }
}
