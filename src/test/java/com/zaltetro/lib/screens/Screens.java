/*
 * Helpers shared by the screen tests. signIn logs in a fresh visitor and blocks until the newest
 * connection broadcast reports state 3. hostScreen gives a plain Activity to launch SDK screens
 * from, and view and string resolve resources by name through KFResUtil. record scans the Prosody
 * data under Host.DATA for a stored entry.
 */
package com.zaltetro.lib.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Helpers of the screen tests: a signed-in visitor, a host app's screen, views by name, the stand-in's stores. */
class Screens {

    static final String CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";

    static void signIn(final Host host) throws Exception {
        KFAPIs.loginWithUserID("visitor" + UUID.randomUUID().toString().substring(0, 8), host.app);
        host.until("connected", 30000, () -> {
            List<Intent> changes = host.heard(CONNECTION_CHANGED);
            // Only the latest broadcast counts, so an earlier state 3 followed by another change
            // does not pass; a missing new_state reads as 0.
            return !changes.isEmpty() && changes.get(changes.size() - 1).getIntExtra("new_state", 0) == 3;
        });
    }

    static Activity hostScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The intent of the activity this screen asked Android to start. */
    static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    static View view(Activity activity, String name) {
        // Ids are looked up by name at run time through KFResUtil, so tests use the same resource
        // names as the SDK's layouts.
        return activity.findViewById(KFResUtil.getResofR(activity).getId(name));
    }

    static String string(Activity activity, String name) {
        return activity.getString(KFResUtil.getResofR(activity).getString(name));
    }

    /** The record of the stand-in's store (e.g. "left_messages", "ratings") that holds this text, or "". */
    static String record(String store, String text) throws Exception {
        // The walk stream is closed by try-with-resources; every regular file whose path contains
        // the store name is searched, in walk order.
        try (Stream<Path> files = Files.walk(new File(Host.DATA, "prosody-data").toPath())) {
            for (Path file : files.filter(p -> p.toString().contains(store) && p.toFile().isFile()).collect(Collectors.toList())) {
                String data = new String(Files.readAllBytes(file), "UTF-8");
                int at = data.indexOf(text);
                if (at >= 0) {
                    // Cuts from the last { before the match up to, not including, the next } after
                    // it; e.g. in { ["content"] = "x" } searched for x it returns everything but
                    // the closing brace.
                    return data.substring(data.lastIndexOf("{", at), data.indexOf("}", at));
                }
            }
        }
        // The empty result lets callers use contains checks that simply fail while nothing is
        // stored yet.
        return "";
    }
}
