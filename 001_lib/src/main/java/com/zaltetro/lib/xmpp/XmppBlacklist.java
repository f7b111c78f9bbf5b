/*
 * Blocks users through a server-side XMPP privacy list named "blacklist", using Smack's
 * PrivacyListManager on the connection that registerListener's listener hands over. Usernames get
 * KFTools.DOMAIN appended to form the JID stored in and compared against list items. Each
 * operation first needs an authenticated connection and asks isPrivacyListExisting, which fetches
 * all list names from the server. Adding appends a deny item, uploads the whole list and makes it
 * active. Removing drops matching jid items and deletes the list once it is empty.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.DebugLog;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PrivacyItem;

public class XmppBlacklist {
	/**
	 * Set by the first getInstance call only; used to look up toast strings.
	 */
	private static Context context;
	/**
	 * Set by the connection listener. Every operation fails or returns early while this is null or
	 * not authenticated.
	 */
	static XMPPConnection connection;
	private static XmppBlacklist instance;

	private XmppBlacklist(Context context) {
		XmppBlacklist.context = context;
	}

	public void registerListener(KFXmppManager xmppManager) {
		xmppManager
				.registerConnectionChangeListener(new ConnectionChangeListener() {
					@Override
					public void handleConnected(XMPPConnection connection) {
						XmppBlacklist.connection = connection;
					}

				});
	}

	public static XmppBlacklist getInstance(Context context) {
		if (null == instance)
			instance = new XmppBlacklist(context);
		return instance;
	}

	/**
	 * Returns an empty list when not authenticated, when the list is absent, or when fetching
	 * fails; it returns null only when the manager is null.
	 */
	public static List getPrivacyItems() {
		List items = null;
		String listname = "blacklist";
		items = new ArrayList();
		if (connection != null && connection.isAuthenticated()) {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(connection);

			if (isPrivacyListExisting(listname)) {
				PrivacyList privacyList = null;
				if (privacyManager == null) {
					DebugLog.d("privacy manager is null");
					return null;
				}
				try {
					privacyList = privacyManager.getPrivacyList(listname);
				} catch (Exception e) {
					e.printStackTrace();
					return items;
				}

				items = privacyList.getItems();

			} else {
				items = new ArrayList();
			}
		}
		return items;
	}

	/**
	 * The username becomes a JID by appending KFTools.DOMAIN, e.g. "bob" + DOMAIN. The current
	 * items are fetched first so the upload below keeps existing entries.
	 */
	public void addUserToBlackList(String username) {
		String listname = "blacklist";
		username += KFTools.DOMAIN;
		if (connection != null && connection.isAuthenticated()) {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(connection);

			PrivacyList privacyList = null;

			List items = null;

			if (isPrivacyListExisting(listname)) {

				try {
					privacyList = privacyManager.getPrivacyList(listname);
				} catch (Exception e) {
					e.printStackTrace();
					KFMainService.displayToast(
							KFResUtil.getResofR(context).getString(
									"zaltetro_failed_to_make_blacklist"), null, false);
					return;
				}

				items = privacyList.getItems();

			} else {
				items = new ArrayList();
			}
			String from = username;

			// create a denying jid item, appended at the end of the list
			PrivacyItem privacyItem = new PrivacyItem(PrivacyItem.Type.jid.toString(),
					false, items.size());
			privacyItem.setValue(from);
			// Restricts the deny rule to message stanzas, so other stanzas from this JID are not
			// filtered by this item.
			privacyItem.setFilterMessage(true);

			items.add(privacyItem);

			try {
				if (privacyManager == null) {
					DebugLog.d("privacy manager is null");
					KFMainService.displayToast(
							KFResUtil.getResofR(context).getString(
									"zaltetro_failed_to_make_blacklist"), null, false);
					return;
				}
				// The whole item list replaces the server copy, and activating it makes the list
				// apply to this session.
				privacyManager.updatePrivacyList(listname, items);
				privacyManager.setActiveListName(listname);
			} catch (Exception e) {
				e.printStackTrace();
				KFMainService.displayToast(
						KFResUtil.getResofR(context).getString(
								"zaltetro_failed_to_make_blacklist"), null, false);
				return;
			}
			KFMainService.displayToast(
					KFResUtil.getResofR(context).getString(
							"zaltetro_make_blacklist_successed"), null, false);
		} else {
			KFMainService.displayToast(
					KFResUtil.getResofR(context).getString(
							"zaltetro_failed_to_make_blacklist"), null, false);
		}
	}

	/**
	 * Removes every jid-type item whose value equals username + DOMAIN. Failures are only logged,
	 * with no toast.
	 */
	public void removeUserFromBlackList(String username) {
		username += KFTools.DOMAIN;
		String listname = "blacklist";
		if (connection != null && connection.isAuthenticated()) {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(connection);
			if (isPrivacyListExisting(listname)) {
				PrivacyList privacyList = null;

				if (privacyManager == null) {
					DebugLog.d("privacy manager is null");
					return;
				}
				try {
					privacyList = privacyManager.getPrivacyList(listname);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				List items = privacyList.getItems();

				Iterator<PrivacyItem> iter = items.iterator();
				while (iter.hasNext()) {
					PrivacyItem item = iter.next();
					if (item.getType() == PrivacyItem.Type.jid) {
						final String value = item.getValue();
						if (value.equals(username) ) {
							iter.remove();
						}
					}
				}

				// When no items remain, the list is deleted instead of uploaded empty, and the
				// method returns without updating.
				if (items.size() == 0) // delete privacy list
				{
					try {
						privacyManager.deletePrivacyList(listname);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}

				try {
					privacyManager.updatePrivacyList(listname, items);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param listname
	 * @return whether a privacy list with this name exists
	 */
	public static boolean isPrivacyListExisting(String listname) {
		// Fetches every list from the server and compares each one's toString, which in Smack is
		// the list name. Any fetch error counts as "not existing".
		if (connection == null || !connection.isAuthenticated())
			return false;

		PrivacyListManager privacyManager = PrivacyListManager
				.getInstanceFor(connection);
		if (privacyManager == null) {
			DebugLog.d("privacy manager is null");
			return false;
		}

		PrivacyList[] privacyLists = null;
		try {
			privacyLists = privacyManager.getPrivacyLists();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		for (int i = 0; i < privacyLists.length; ++i) {
			DebugLog.d("listname:"+privacyLists[i].toString());
			if (privacyLists[i].toString().equals(listname))
				return true;
		}

		return false;
	}

	/**
	 * Compares the value of every item, of any type, with username + DOMAIN. Returns false when
	 * not authenticated, when the list is absent, or when fetching fails.
	 */
	public boolean isUserExistInPrivacyList(String username) {
		PrivacyList privacyList = null;

		List items = null;
		String listname = "blacklist";
		if (connection != null && connection.isAuthenticated()) {
			PrivacyListManager privacyManager = PrivacyListManager
					.getInstanceFor(connection);

			if (isPrivacyListExisting(listname)) {
				try {
					privacyList = privacyManager.getPrivacyList(listname);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				items = privacyList.getItems();

				for (int i = 0; i < items.size(); ++i) {
					PrivacyItem privacyItem = (PrivacyItem) items.get(i);
					if (privacyItem.getValue().equals(username + KFTools.DOMAIN)) {
						return true;
					}
				}

			} else {
				return false;
			}
		}

		return false;

	}
}
