package com.zaltetro.lib.im;

import android.content.Intent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;
import com.zaltetro.lib.xmpp.XmppAccountManager;

import java.util.List;

/** Helpers of the IM tests: a registered user of the SDK, signed in through KFIMInterfaces. */
public class Im {

    public static final String CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
    static final String PRESENCE_CHANGED = "com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED";

    static boolean reached(Host host, int state) {
        List<Intent> changes = host.heard(CONNECTION_CHANGED);
        return !changes.isEmpty() && changes.get(changes.size() - 1).getIntExtra("new_state", 0) == state;
    }

    /** Registers a new user with KFIMInterfaces.register and signs it in with login. */
    public static String signIn(final Host host) throws Exception {
        XmppAccountManager.getInstance(host.app);
        String name = Peer.newName("imuser");
        if (KFIMInterfaces.register(name, "secret1") != 1) {
            throw new AssertionError("register failed");
        }
        KFIMInterfaces.login(name, "secret1", host.app);
        host.until("connected", 30000, () -> reached(host, 3));
        return name;
    }

    /** The "result" of the last broadcast of an im.* query. */
    static String result(Host host, String action) {
        List<Intent> answers = host.heard(action);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1).getStringExtra("result");
    }
}
