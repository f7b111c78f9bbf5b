package com.zaltetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaltetro.lib.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the example host under Robolectric against the stand-ins and prints what it reached. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        final ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        try {
            host.until("the connected state (3)", 60000, () -> activity.connectionState == 3);
        } finally {
            System.out.println("example host: connection state " + activity.connectionState);
        }
        Intent chat = shadowOf(activity).getNextStartedActivity();
        System.out.println("example host: opened " + (chat == null ? "nothing" : chat.getComponent().getClassName()));
    }
}
