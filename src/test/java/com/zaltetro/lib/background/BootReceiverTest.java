/*
 * Registers a fresh account with a plain Smack connection, stores its name and password in
 * KFSettingsManager, then sends ACTION_BOOT_COMPLETED and waits for KFAPIs to report a connection.
 * Host turns the service starts that follow into commands on one KFMainService and runs the main
 * looper, so any start the receiver makes is carried out while Host waits.
 */
package com.zaltetro.lib.background;

import android.content.Intent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFSettingsManager;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** after a reboot, KFBootReceiver has KFMainService connect with the stored user. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootConnectsTheStoredUser() throws Exception {
        Host host = new Host();
        // a user that signed in before the reboot
        String name = "booted" + UUID.randomUUID().toString().substring(0, 8);
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.support-desk.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection registration = new XMPPConnection(config);
        registration.connect();
        new AccountManager(registration).createAccount(name, "zaltetro");
        registration.disconnect();
        // Uses the same name and password as the account just created, so a sign-in with the
        // stored values can succeed.
        KFSettingsManager.getSettingsManager(host.app).setUsername(name);
        KFSettingsManager.getSettingsManager(host.app).setPassword("zaltetro");

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        host.until("connected after the boot", 30000, () -> KFAPIs.isConnected());
    }
}
