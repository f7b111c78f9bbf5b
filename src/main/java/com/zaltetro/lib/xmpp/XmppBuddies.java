/*
 * Tracks the roster of the current XMPP connection. It answers subscription-relation questions,
 * adds, removes and renames roster entries, and sends subscription presences. The registerListener
 * callback sets the static connection and roster and registers the singleton as the roster's
 * listener, so presenceChanged runs for that roster. Relations come from the roster ItemType:
 * isFollowed tests to, isFan tests from and isFriend tests both. Presence is reduced to an integer
 * state (0, 1, 3 or 5) by retrieveState and broadcast under the PRESENCE_CHANGED action, both per
 * friend from retrieveFriendList and per change from presenceChanged.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.ui.entity.KFRosterEntity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.StringUtils;

public class XmppBuddies implements RosterListener {
	
	/**
	 * Both are replaced on each new connection; the static methods below read them without
	 * synchronization.
	 */
	static XMPPConnection connection;
	static Roster roster;
	
	static Context context;
	static KFSettingsManager settingsManager;
	
    private static XmppBuddies instance = null;
	    
    private XmppBuddies(Context context){
        XmppBuddies.context = context;
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }
	    
	public void registerListener(KFXmppManager xmppManager){
		xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			public void newConnection(XMPPConnection xmppConnection) {
				connection = xmppConnection;
				roster = xmppConnection.getRoster();
				// Without this registration presenceChanged would never be called for the new
				// roster.
				roster.addRosterListener(XmppBuddies.this);
			}
		});
	}
	
	public static XmppBuddies getInstance(Context context){
		if(instance==null){	        	
        	instance = new XmppBuddies(context);
        }
	    		
	    return instance;
	}

	// the last user who came online (XmppPresenceStatus)
	static String notificationAddress;

	public void setNotificationAddress(String address) {
		notificationAddress = address;
	}

	/**
	 * Stricter than removeFriend and renameFriend, which only require isConnected.
	 */
	public static boolean isConnected() {
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}
	 
	/**
	 * True for to, both and none, which is the same set getFollowed collects. False for from, for
	 * a missing entry and when no roster has been set. For example, an entry of type from gives
	 * false.
	 */
	public static boolean isFollowdOrFriend(String kfid) {
    	boolean isMutualRelation = true;
    	
    	// Appending the domain turns the bare id into the JID that the roster is keyed by.
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
    	if(roster!=null){
    		if(!roster.contains(jidFriend)){
    			isMutualRelation = false;
    		}
    		else{
    			RosterEntry entry = roster.getEntry(jidFriend);
    			ItemType itemType = entry.getType();
    			KFLog.d(kfid + " relation:" + itemType.toString());
    			if (itemType.equals(ItemType.to) || itemType.equals(ItemType.both) || itemType.equals(ItemType.none)){
    				isMutualRelation = true;
    			}
    			else{
    				isMutualRelation = false;
    			}
    		}
    	}
    	else{
    		isMutualRelation = false;
    	}
    	
    	return isMutualRelation;
    }
    
	/**
	 * Only both counts, so a one-way subscription in either direction gives false.
	 */
	public static boolean isFriend(String kfid) {
    	boolean isMutualRelation = true;
    	
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
    	if(roster!=null){
    		if(!roster.contains(jidFriend)){
    			isMutualRelation = false;
    		}
    		else{
    			RosterEntry entry = roster.getEntry(jidFriend);
    			ItemType itemType = entry.getType();
    			KFLog.d(kfid + " relation:" + itemType.toString());
    			if (itemType.equals(ItemType.both)){
    				isMutualRelation = true;
    			}
    			else{
    				isMutualRelation = false;
    			}
    		}
    	}
    	else{
    		isMutualRelation = false;
    	}
    	
    	return isMutualRelation;
    }
    
    /**
     * Only to counts, so a mutual both entry gives false here even though getFollowed lists it.
     */
    public static boolean isFollowed(String kfid) {
    	boolean isMutualRelation = true;
    	
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
    	if(roster!=null){
    		if(!roster.contains(jidFriend)){
    			isMutualRelation = false;
    		}
    		else{
    			RosterEntry entry = roster.getEntry(jidFriend);
    			ItemType itemType = entry.getType();
    			KFLog.d(kfid + " relation:" + itemType.toString());
    			if (itemType.equals(ItemType.to)){
    				isMutualRelation = true;
    			}
    			else{
    				isMutualRelation = false;
    			}
    		}
    	}
    	else{
    		isMutualRelation = false;
    	}
    	
    	return isMutualRelation;
    }
    
    
    /**
     * Only from counts, so a mutual both entry gives false here even though getFans lists it.
     */
    public static boolean isFan(String kfid) {
    	boolean isMutualRelation = true;
    	
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
    	if(roster!=null){
    		if(!roster.contains(jidFriend)){
    			isMutualRelation = false;
    		}
    		else{
    			RosterEntry entry = roster.getEntry(jidFriend);
    			ItemType itemType = entry.getType();
    			KFLog.d(jidFriend + ":" + itemType.toString());
    			if (itemType.equals(ItemType.from)){
    				isMutualRelation = true;
    			}
    			else{
    				isMutualRelation = false;
    			}
    		}
    	}
    	else{
    		isMutualRelation = false;
    	}
    	
    	return isMutualRelation;
    }
        
    /**
     * An unknown id gets a new roster entry named by kfid. For a known entry, the switch sends
     * whatever subscription presences are missing. Nothing happens, not even a toast, when no
     * roster has been set.
     */
    public static void addFriend(String kfid)
    {
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
        if (roster != null)
        {
            if (!roster.contains(jidFriend))
            {
                try
                {
                	// Null groups puts the entry in no group. A failure is only printed, and no
                	// toast appears.
                	roster.createEntry(jidFriend, kfid, null);
                	KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("add_friend_request_send")), null, false);
                }catch (Exception e){
                	System.err.println("Error in adding friend " + e.getMessage());
                }
            }
            else
            {
            	RosterEntry entry = roster.getEntry(jidFriend);
            	ItemType itemType = entry.getType();
            	
            	// A both entry falls to default and sends nothing, yet the toast below is still
            	// shown.
            	switch (itemType){
            	case to:
            		//只同意对方的订阅
            		grantSubscription(kfid);
            		break;
            	case from:
            		//只向对方请求订阅
            		requestSubscription(kfid);
            		break;
            	case none:
            		//同意并请求订阅
            		grantSubscription(kfid);
            		requestSubscription(kfid);
            		break;
            	default:
            		break;
            	}
            	
            	KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("add_friend_request_send")), null, false);
            }
        }
    }

    /**
     * Uses the connection's roster rather than the static field. Returns false when disconnected,
     * when the entry is absent, or when removal throws.
     */
    public static boolean removeFriend(String kfid)
    {
    	String jidFriend = kfid + KFTools.DOMAIN;
    	
        if (connection != null && connection.isConnected())
        {
            Roster serverRoster = connection.getRoster();
            if (serverRoster.contains(jidFriend))
            {
                try{
                    serverRoster.removeEntry(serverRoster.getEntry(jidFriend));
                    return true;
                }catch (Exception e){
                	System.err.println("Error in removing friend " + e.getMessage());
                    return false;
                }
            }
        }
        
        return false;
    }

    /**
     * Unlike the other methods, this one takes a full JID, so the caller must include the domain.
     */
    public static boolean renameFriend(String jidFriend, String nameNew)
    {
        if (connection != null && connection.isConnected())
        {
            Roster serverRoster = connection.getRoster();
            if (serverRoster.contains(jidFriend))
            {
                serverRoster.getEntry(jidFriend).setName(nameNew);
                return true;
            }
        }

        return false;
    }

    
	//获取好友列表
	public static ArrayList getFriends(){
		// Collects only both entries as KFRosterEntity objects with just the JID set. An exception
		// stops the loop, and the entries gathered so far are returned.
		ArrayList<KFRosterEntity> rosterList = new ArrayList<KFRosterEntity>();
		
		if (connection != null && connection.isAuthenticated()){
            try{
                Roster roster = connection.getRoster();
                Collection<RosterEntry> xmppBuddies = roster.getEntries();
                XmppFriend contact = null;
                
                for (RosterEntry buddy : xmppBuddies){                	
                	if(buddy.getType().equals(ItemType.both)){
                		KFRosterEntity roster_entity = new KFRosterEntity();
	                	String user = buddy.getUser();
	                	roster_entity.setJid(user);
	                    
	                    rosterList.add(roster_entity);
	                    KFLog.d("friend:" + user + " relation:" + buddy.getType().toString());
                	}
                }
            }catch (Exception e){
            	KFLog.w("Failed to retrieve Xmpp Friend list", e);
                // ignore
            }
        }
        else{
        	KFLog.d("connection is null in retrieveFriendList");
        }

        return rosterList;
	}
	
	
	//获取关注列表（包括相互关注的）
	public static ArrayList getFollowed(){
		// Mutual friends are included, together with to and none entries.
		ArrayList<KFRosterEntity> rosterList = new ArrayList<KFRosterEntity>();
		
		if (connection != null && connection.isAuthenticated()){
            try{
                Roster roster = connection.getRoster();
                Collection<RosterEntry> xmppBuddies = roster.getEntries();
                XmppFriend contact = null;
                
                for (RosterEntry buddy : xmppBuddies){                	
                	if(buddy.getType().equals(ItemType.both) || buddy.getType().equals(ItemType.to) || buddy.getType().equals(ItemType.none)){
                		KFRosterEntity roster_entity = new KFRosterEntity();
	                	String user = buddy.getUser();
	                	roster_entity.setJid(user);
	                    
	                    rosterList.add(roster_entity);
	                    KFLog.d("followed:" + user + " relation:" + buddy.getType().toString());
                	}
                }
            }catch (Exception e){
            	KFLog.w("Failed to retrieve Xmpp Friend list", e);
                // ignore
            }
        }
        else{
        	KFLog.d("connection is null in retrieveFriendList");
        }

        return rosterList;
	}
	
	//获取粉丝列表
	public static ArrayList getFans(){
		// Mutual friends are included, together with from entries.
		ArrayList<KFRosterEntity> rosterList = new ArrayList<KFRosterEntity>();
		
		if (connection != null && connection.isAuthenticated()){
            try{
                Roster roster = connection.getRoster();
                Collection<RosterEntry> xmppBuddies = roster.getEntries();
                XmppFriend contact = null;
                
                for (RosterEntry buddy : xmppBuddies){                	
                	if(buddy.getType().equals(ItemType.both) || buddy.getType().equals(ItemType.from)){
                		KFRosterEntity roster_entity = new KFRosterEntity();
	                	String user = buddy.getUser();
	                	roster_entity.setJid(user);
	                    
	                    rosterList.add(roster_entity);
	                    KFLog.d("fans:" + user + " relation:" + buddy.getType().toString());
                	}
                }
            }catch (Exception e){
            	KFLog.w("Failed to retrieve Xmpp Friend list", e);
                // ignore
            }
        }
        else{
        	KFLog.d("connection is null in retrieveFriendList");
        }

        return rosterList;
	}
	
	
    /**
     * Covers every roster entry whatever its type, adds status and state to each, and broadcasts
     * the list before returning it. If an exception occurs partway, the broadcast is skipped and a
     * partial list is returned.
     */
    public ArrayList retrieveFriendList()
    {
        ArrayList<XmppFriend> contactList = new ArrayList<XmppFriend>();
        if (connection != null && connection.isAuthenticated())
        {
            try
            {
                Roster roster = connection.getRoster();
                Collection<RosterEntry> xmppBuddies = roster.getEntries();
                XmppFriend contact = null;

                for (RosterEntry buddy : xmppBuddies)
                {
                    String user = buddy.getUser();
                    String name = buddy.getName();
					
                    // id,name,status,state
                    String status = retrieveStatusMessage(user);
                    contact = new XmppFriend(user, name, status,
                            retrieveState(user));
                    contactList.add(contact);
                }

                sendFriendList(contactList);
            }
            catch (Exception e)
            {
                KFLog.w("Failed to retrieve Xmpp Friend list", e);
                // ignore
            }
        }
        else
        {
            KFLog.d("connection is null in retrieveFriendList");
        }

        return contactList;
    }

    // Broadcasts the presence of every friend in the list
    public void sendFriendList(ArrayList list)
    {
        for (Iterator iterator = list.iterator(); iterator
                .hasNext();)
        {
            // The raw list must hold only XmppFriend objects, or this cast throws
            // ClassCastException.
            XmppFriend friend = (XmppFriend) iterator.next();

            Intent intent = new Intent(
                    "com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED");

            intent.putExtra("userid", friend.userId);
            // Falls back to the user id when the roster entry has no name.
            intent.putExtra("name", (friend.name == null ? friend.userId
                    : friend.name));
            intent.putExtra("status", friend.status);
            intent.putExtra("state", friend.state);
            context.sendBroadcast(intent);
        }
    }

    public String retrieveStatusMessage(String user)
    {
        String status = "";
        try
        {
            Roster roster = connection.getRoster();
            Presence p = roster.getPresence(user);
            status = p.getStatus();
        }
        catch (NullPointerException e)
        {
            // Catches the case where no connection has been set or the presence is null; status
            // stays "" and is returned.
            KFLog.e("Invalid connection or user in retrieveStatus() - NPE",
                    e);
        }
        if (status == null)
        {
            status = "";
        }

        return status;
    }

    public int retrieveState(String user)
    {
        // Stays 5 if the lookup throws NullPointerException.
        int state = 5;
        Presence presence = null;
        try
        {
            Roster roster = connection.getRoster();
            presence = roster.getPresence(user);
            Mode mode = presence.getMode();
            boolean isAvailable = presence.isAvailable();

            state = retrieveState(mode, isAvailable);
        }
        catch (NullPointerException e)
        {
            KFLog.e("retrieveState(): Invalid connection or user - NPE", e);
        }

        return state;

    }

    /**
     * Mode is checked before availability, so an away presence gives 1 even when it is
     * unavailable. Only an available presence with another mode, such as chat or none, gives 0.
     * For example, dnd gives 3, xa gives 1, and an unavailable presence with no mode gives 5.
     */
    public int retrieveState(Mode mode, boolean isAvailable)
    {
        int state = 5; // offline and anything we don't
        // know about

        if (mode == Mode.dnd)
        {
            state = 3;
        }
        else if (mode == Mode.away || mode == Mode.xa)
        {
            state = 1;
        }
        else
        {
            if (isAvailable)
            {
                state = 0;
            }
        }

        return state;
    }

    // callbacks
    @Override
    public void entriesAdded(Collection<String> addresses)
    {
    }

    /**
     * Entry additions, deletions and updates are ignored; the relation checks query the roster
     * each time they are called instead.
     */
    @Override
    public void entriesDeleted(Collection<String> addresses)
    {

    }

    @Override
    public void entriesUpdated(Collection<String> addresses)
    {

    }

    /**
     * The resource is stripped for userid and kept in fullid, so "bob@host/phone" gives userid
     * "bob@host". Unlike sendFriendList, the broadcast carries no name.
     */
    @Override
    public void presenceChanged(Presence presence)
    {
        String from = presence.getFrom();
        String user = StringUtils.parseBareAddress(from);

        // Broadcast the presence change to anyone who is interested
        Intent intent = new Intent(
                "com.zaltetro.lib.action.XMPP.PRESENCE_CHANGED");
        intent.putExtra("userid", user);
        intent.putExtra("fullid", from);
        intent.putExtra("state",
                retrieveState(presence.getMode(), presence.isAvailable()));
        intent.putExtra("status", presence.getStatus());

        context.sendBroadcast(intent);

    }

    /**
     * Returns false when no roster has been set, without looking at notificationAddress.
     */
    public boolean isNotificationAddressAvailable() {
        if (roster != null) {
            Presence presence = roster.getPresence(notificationAddress);
            return presence.isAvailable();
        }
        return false;
    }

    // Intentionally empty
    final void doNothing()
    {

    }

    /**
     * Grants a subscription to another user. This should only be called when a
     * user has given approval (mutual or manual authorization approach)
     * 
     * @param kfid
     *            The id of the user, without the domain
     */
    public static void grantSubscription(String kfid) {
    	String jid = kfid + KFTools.DOMAIN;
        sendPresence(jid, new Presence(Presence.Type.subscribed));
    }

    /**
     * Sends unsubscribed, which refuses or cancels the other user's subscription to this user's
     * presence.
     */
    public static void denySubscription(String kfid) {
    	String jid = kfid + KFTools.DOMAIN;
        sendPresence(jid, new Presence(Presence.Type.unsubscribed));
    }

    /**
     * Sends subscribe, asking to receive the other user's presence.
     */
    public static void requestSubscription(String kfid) {
    	String jid = kfid + KFTools.DOMAIN;
        sendPresence(jid, new Presence(Presence.Type.subscribe));
    }

    /**
     * Depends on connection having been set by a new-connection callback, because it sends without
     * checking the connection.
     */
    private static void sendPresence(String jid, Presence presence) {
    	presence.setTo(jid);
        connection.sendPacket(presence);
    }
}
