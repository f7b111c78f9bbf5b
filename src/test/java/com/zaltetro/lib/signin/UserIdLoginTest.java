/*
 * Checks that logging in with a freshly made user id leaves the app connected under exactly that
 * name.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** loginWithUserID registers the host's own user id and connects with it. */
@RunWith(RobolectricTestRunner.class)
public class UserIdLoginTest {

    @Test
    public void loginWithUserIdConnectsAsThatUser() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED);
        String userId = SignIn.newName("member");

        KFAPIs.loginWithUserID(userId, host.app);

        // The username is read only after this wait, so it reflects the state once connected.
        host.until("connected", 30000, () -> SignIn.reached(host, 3));
        // The name read back must be the id passed in, not one made up by the SDK.
        assertEquals(userId, KFAPIs.getUsername(host.app));
    }
}
