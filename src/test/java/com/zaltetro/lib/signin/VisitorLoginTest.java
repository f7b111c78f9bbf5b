/*
 * Drives a visitor login end to end. It turns debug logging on, logs in without a user id, and
 * waits for the connection. It then checks the username the SDK stored and the two REST calls that
 * carry it.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** visitorLogin, with debug logging on, registers the OpenUDID user, connects, and reports to the REST services. */
@RunWith(RobolectricTestRunner.class)
public class VisitorLoginTest {

    @Test
    public void visitorLoginConnectsAsTheDeviceUser() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED);

        KFAPIs.enableDebugLogging(true);
        KFAPIs.visitorLogin(host.app);

        host.until("connected", 30000, () -> SignIn.reached(host, 3));
        // Read from the settings manager, where the login stored the name it registered, rather
        // than passed in by the test.
        final String username = KFSettingsManager.getSettingsManager(host.app).getUsername();
        // Passing the username as the message shows the actual name when it lacks the trailing
        // underscore.
        assertTrue(username, username.endsWith("_"));
        assertTrue(KFAPIs.isConnected());
        // Polled with its own 10000 ms limit instead of asserted once, so the two log entries may
        // arrive after the connection check has passed.
        host.until("device info and login time at the REST stand-in", 10000, () ->
                Host.restLog().contains("updateAndroidDeviceInfo.php?appkey=&username=" + username)
                        && Host.restLog().contains("updateLoginTime.php?username=" + username));
    }
}
