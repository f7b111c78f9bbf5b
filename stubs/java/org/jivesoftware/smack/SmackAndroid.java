/*
 * Stand-in for asmack's SmackAndroid, which no registry serves: the SDK only
 * creates it when its XMPP manager starts and destroys it when the service ends.
 * Plain Smack 3.2.1 needs no Android set-up, so it holds nothing.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid sInstance;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }

    public synchronized void onDestroy() {
        sInstance = null;
    }
}
