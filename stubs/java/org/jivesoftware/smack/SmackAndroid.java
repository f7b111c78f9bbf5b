/*
 * Stand-in for asmack's SmackAndroid, which no registry serves: the SDK only
 * creates it when its XMPP manager starts and destroys it when the service ends.
 * Plain Smack 3.2.1 needs no other Android set-up than a debugger that writes to
 * the log (System.out) instead of opening a Swing window.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid sInstance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }

    public synchronized void onDestroy() {
        sInstance = null;
    }
}
