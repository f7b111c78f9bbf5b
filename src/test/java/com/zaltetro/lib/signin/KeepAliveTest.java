/*
 * Runs the SDK's keep-alive paths against the local server in sequence, each step starting from
 * the connected state the previous one left. The LOGIN_ALARM broadcast alone signs in and leaves a
 * repeating alarm of 60000 ms. A connectivity broadcast with the active network down moves the
 * state to 6, and one with it up again returns to 3. Finally prosodyctl closes the client's stream
 * from the server side, and the states broadcast after that must be exactly 5, 2, 3.
 */
package com.zaltetro.lib.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** the login alarm signs in, a lost network pauses, and a dropped connection comes back. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void alarmLogsInAndTheConnectionComesBack() throws Exception {
        final Host host = new Host(SignIn.CONNECTION_CHANGED);

        // No login call comes first; the alarm's receiver has to do the sign-in itself.
        host.app.sendBroadcast(new Intent("com.zaltetro.lib.action.LOGIN_ALARM"));
        host.until("connected by the alarm's login", 30000, () -> SignIn.reached(host, 3));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000L, alarm.getIntervalMs());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because newInstance takes none; code reading
        // getTypeName then sees WIFI.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same NetworkInfo stays active and only its status flips; each broadcast makes the
        // SDK look at it again.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.until("waiting for the network", 30000, () -> SignIn.reached(host, 6));
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.until("connected again", 30000, () -> SignIn.reached(host, 3));

        // before marks where this step's broadcasts start, for both the wait and the final slice.
        final int before = host.heard(SignIn.CONNECTION_CHANGED).size();
        String jid = KFAPIs.getUsername(host.app).toLowerCase() + "@xmpp.support-desk.example";
        // c2s:close is given the lowercased bare JID of the signed-in user and a system-shutdown
        // stream error.
        Process drop = new ProcessBuilder("prosodyctl", "--config", new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath(),
                "shell", "c2s:close('" + jid + "', 'dropped', 'system-shutdown')").inheritIO().start();
        assertEquals(0, drop.waitFor());
        host.until("reconnected after the server dropped it", 30000, () ->
                host.heard(SignIn.CONNECTION_CHANGED).size() > before + 1 && SignIn.reached(host, 3));
        // a stream error: waiting to connect (5), a retry after the back-off: connecting (2), connected (3)
        assertEquals(java.util.Arrays.asList(5, 2, 3), SignIn.states(host).subList(before, SignIn.states(host).size()));
    }
}
