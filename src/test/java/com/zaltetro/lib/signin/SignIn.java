/*
 * Helpers the sign-in tests share for the connection broadcasts a Host has heard. reached compares
 * only the newest new_state, states lists them all in arrival order, and newName makes unique
 * account names.
 */
package com.zaltetro.lib.signin;

import android.content.Intent;

import com.zaltetro.lib.Host;

import java.util.UUID;

/** Helpers of the sign-in tests. */
class SignIn {

    static final String CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
    static final String REGISTER_RESULT = "com.zaltetro.lib.action.XMPP.REGISTER_RESULT";

    /** Whether the last connection state the SDK broadcast is this one. */
    static boolean reached(Host host, int state) {
        java.util.List<Intent> changes = host.heard(CONNECTION_CHANGED);
        // A missing new_state extra reads as 0, so such a broadcast matches only a request for
        // state 0.
        return !changes.isEmpty() && changes.get(changes.size() - 1).getIntExtra("new_state", 0) == state;
    }

    static java.util.List<Integer> states(Host host) {
        java.util.List<Integer> states = new java.util.ArrayList<Integer>();
        for (Intent change : host.heard(CONNECTION_CHANGED)) {
            // The same 0 default applies here, keeping the list the same length as the broadcasts
            // heard.
            states.add(change.getIntExtra("new_state", 0));
        }
        return states;
    }

    static String newName(String prefix) {
        // Eight characters of a random UUID, e.g. member1a2b3c4d, keep names unique across runs on
        // the same server.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
}
