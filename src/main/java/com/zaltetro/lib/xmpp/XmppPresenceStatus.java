package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * A manager class for the XMPP presence status
 * 
 */
public class XmppPresenceStatus {

	private static XmppPresenceStatus instance;

	private XmppBuddies buddies;
	
	// the XMPP connection
	XMPPConnection connection;

	// power information
	private String powerInfo;

	// power detail
	private String powerDetail;

	/**
	 * Constructor.
	 *
	 * @param context the Android context to use
	 */
	private XmppPresenceStatus(Context context) {
		buddies = XmppBuddies.getInstance(context);
	}

	/**
	 * Create a singleton object (if it doesn't exist) and return it.
	 *
	 * @param context the Android context to use
	 * @return the XmppPresenceStatus object (which is a singleton object)
	 */
	public static XmppPresenceStatus getInstance(Context context) {
		if (instance == null) {
			instance = new XmppPresenceStatus(context);
		}
		return instance;
	}

	/**
	 * Register the listener to listen for connection update.
	 *
	 * @param xmppManager the manager for the Xmpp connection
	 */
	public void registerListener(KFXmppManager xmppManager) {
		xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			@Override
			public void newConnection(final XMPPConnection connection) {
				XmppPresenceStatus.this.connection = connection;
				connection.addPacketListener(new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						Presence presence = (Presence) packet;

						// update the notification address if this user issued
						// the presence
						String jid = presence.getFrom();

						boolean userJid = KFTools.isSystemBuddy(connection, jid);
						if (!userJid) { // user only
							if (presence.isAvailable()) {
								XmppPresenceStatus.this.buddies.setNotificationAddress(jid);
							}
						}
					}
				}, new PacketFilter() {

					public boolean accept(Packet packet) {
						return (packet instanceof Presence);
					}
				});
			}
		});
	}

	/**
	 * Set my power information.
	 *
	 * @param powerInfo my power information
	 * @param powerDetail my power detail information
	 */
	public void setPowerInfo(String powerInfo, String powerDetail) {
		this.powerInfo = powerInfo;
		this.powerDetail = powerDetail;
		updatePresence();
	}

	/**
	 * Constructs a text string for the presence status.
	 *
	 * @return the text string
	 */
	private String buildStatusText() {
		String text = KFTools.APP_NAME;
		if (powerInfo != null) {
			text += " - " + powerInfo;
		}
		if (powerDetail != null) {
			text += " - " + powerDetail;
		}
		return text;
	}

	/**
	 * Send the presence information to the XMPP server.
	 * 
	 * @return boolean
	 */
	final boolean sendPresence(boolean isSystemGlobal) {
		// presence is sent only when a notification address is available (or
		// the call is forced) and the connection is authenticated
		if ((!buddies.isNotificationAddressAvailable() && !isSystemGlobal) || 
				connection == null || !connection.isAuthenticated()) {
			return false;
		}

		Presence presence = new Presence(Presence.Type.available);
		presence.setStatus(buildStatusText());
		presence.setPriority(0);
		connection.sendPacket(presence);
		return true;
	}

	/**
	 * Update the presence status and send the status information to the XMPP
	 * server.
	 */
	private void updatePresence() {
		sendPresence(false);
	}

	
}
