/*
 * Signs a new member in and waits for connected state 3, then runs validateAppKey on the
 * KFXmppManager instance. The test passes only if IS_LOGOUT is set, the last connection broadcast
 * is state 1 and the saved username is empty.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the app-key check is refused by the licence stand-in, and the client logs out. */
@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckTest {

    @Test
    public void refusedAppKeyLogsOut() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED);
        KFAPIs.loginWithUserID(SignIn.newName("member"), host.app);
        host.until("connected", 30000, () -> SignIn.reached(host, 3));

        KFXmppManager.getInstance(host.app, KFSettingsManager.getSettingsManager(host.app)).validateAppKey();

        host.until("logged out", 30000, () -> KFAPIs.IS_LOGOUT && SignIn.reached(host, 1));
        // An empty username shows the refusal cleared the stored user as well as the connection.
        assertEquals("", KFAPIs.getUsername(host.app));
    }
}
