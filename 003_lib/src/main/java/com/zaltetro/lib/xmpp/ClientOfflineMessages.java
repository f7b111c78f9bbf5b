/*
 * Singleton that, on first use, creates a "clientOfflineMessages" directory in app-private storage
 * and fetches the shared XmppMuc instance. registerListener hooks it to KFXmppManager connection
 * changes and calls doNothing each time the connection comes up.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFXmppManager;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;

public class ClientOfflineMessages {
	private static ClientOfflineMessages instance;
	private static File offlineDir;
	static XMPPConnection connection;

	private static XmppMuc mucManager;

	private ClientOfflineMessages(Context context) {
		offlineDir = new File(context.getFilesDir(),
				"clientOfflineMessagesData");
		if (!offlineDir.exists()) {
			// mkdir creates just this one level, which is enough because the files directory
			// returned by getFilesDir already exists.
			offlineDir.mkdir();
		}
		mucManager = XmppMuc.getInstance(context);
	}

	/**
	 * 获取离线消息管理器实例
	 * 
	 * @param context
	 * @return 离线消息管理器实例
	 */
	public static ClientOfflineMessages getInstance(Context context) {
		// The first Context passed builds the instance; later calls return it whatever context
		// they pass.
		if (null == instance) {
			instance = new ClientOfflineMessages(context);
		}
		return instance;
	}

	public void registerListener(KFXmppManager xmppMgr) {
		xmppMgr.registerConnectionChangeListener(new ConnectionChangeListener() {

			public void connectionChanged(boolean connected) {
				if (connected) {
					ClientOfflineMessages.doNothing();
				}
			}
		});
	}

	static void doNothing() {

	}
}
