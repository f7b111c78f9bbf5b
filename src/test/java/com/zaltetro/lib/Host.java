package com.zaltetro.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zaltetro.lib.service.KFMainService;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a host app and Android do for the SDK under Robolectric: hands the intents the SDK starts
 * to one KFMainService, runs the main looper, and keeps the broadcasts it hears.
 */
public class Host {

    public static final String DATA = System.getenv().getOrDefault("SUPPORT_DESK_DATA", "/tmp/support-desk");

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    private ServiceController<KFMainService> service;
    private int startId = 1;

    public Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** One turn: started services get their intents, the main looper runs. */
    public void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo target = app.getPackageManager().resolveService(next, 0);
            if (target != null && KFMainService.class.getName().equals(target.serviceInfo.name)) {
                if (service == null) {
                    service = Robolectric.buildService(KFMainService.class, next).create();
                }
                service.withIntent(next).startCommand(0, startId++);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, or fails after the timeout. */
    public void until(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
            // time passes on the device as it does here, so delayed tasks come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        StringBuilder heard = new StringBuilder();
        for (Intent intent : broadcasts) {
            heard.append(intent.getAction()).append(intent.getExtras()).append(' ');
        }
        throw new AssertionError("timed out waiting for " + what + "; heard " + heard);
    }

    public List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The calls the HTTP stand-in recorded. */
    public static String restLog() throws Exception {
        File log = new File(DATA, "http/rest.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /** A plain Smack connection to the XMPP stand-in, for the tests' own accounts. */
    public static XMPPConnection xmpp() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.support-desk.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        return connection;
    }

    /** Registers an account on the XMPP stand-in. */
    public static void register(String name, String password) throws Exception {
        XMPPConnection connection = xmpp();
        new AccountManager(connection).createAccount(name, password);
        connection.disconnect();
    }
}
