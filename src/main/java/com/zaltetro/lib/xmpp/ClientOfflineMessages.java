/*
 * Lazily created singleton. On first creation it makes a directory for offline message data under
 * the app's files directory and gets the shared multi-user chat manager. Once registered with the
 * XMPP manager, it runs its session-reset step on every new connection.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFXmppManager;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class ClientOfflineMessages {
    private static ClientOfflineMessages instance;
    static XMPPConnection connection;
    private static XmppMuc mucManager;

    private static File offlineDir;

    /**
     * The constructor assigns only static fields, so every instance shares the directory and chat
     * manager. mkdir creates one level, which works because getFilesDir already exists.
     */
    private ClientOfflineMessages(Context context) {
        // Init directory where all offline messages data will be stored
        offlineDir = new File(context.getFilesDir(), "clientOfflineMessagesData");

        if(!offlineDir.exists()){
            offlineDir.mkdir();
        }

        mucManager = XmppMuc.getInstance(context);

        initOfflineStore();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static ClientOfflineMessages getInstance(Context context) {
        if (instance == null) {
            instance = new ClientOfflineMessages(context);
        }
        return instance;
    }

    /**
     * The listener ignores the connection it is given and just runs the session reset.
     */
    public void registerListener(KFXmppManager xmppManager) {
        xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
            @Override
            public void newConnection(XMPPConnection connection) {
                onSessionReset();
            }
        });
    }

    static void onSessionReset() {
    }

    /**
     * Returns true for every message it is given.
     */
    public boolean addOfflineMessage(final Message message) {
        return true;
    }

    private static void initOfflineStore() {

    }
}
