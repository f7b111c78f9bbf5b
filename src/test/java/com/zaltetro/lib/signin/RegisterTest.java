/*
 * Registers a fresh name through KFAPIs and waits for the REGISTER_RESULT broadcast with result
 * true. It then calls XmppAccountManager.register directly to pin its return codes. A five-letter
 * name gives -400001, a two-letter password -400002, the name just registered -400003, and a fresh
 * name with secret1 gives 1.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.xmpp.XmppAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** registerWithUsernameAndPassword, and the codes XmppAccountManager.register returns. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerBroadcastsTheResultAndRefusesBadOrTakenNames() throws Exception {
        final Host host = new Host(SignIn.REGISTER_RESULT);
        String name = SignIn.newName("newuser");

        KFAPIs.registerWithUsernameAndPassword(name, "secret1", host.app);

        host.until("the register result", 30000, () -> !host.heard(SignIn.REGISTER_RESULT).isEmpty());
        assertTrue(host.heard(SignIn.REGISTER_RESULT).get(0).getBooleanExtra("result", false));

        // Every call but the duplicate check uses a name or password that breaks a single rule, so
        // each code maps to one input.
        assertEquals(-400001, XmppAccountManager.register("short", "secret1"));
        assertEquals(-400002, XmppAccountManager.register(SignIn.newName("other"), "pw"));
        assertEquals(-400003, XmppAccountManager.register(name, "secret1"));
        assertEquals(1, XmppAccountManager.register(SignIn.newName("other"), "secret1"));
    }
}
