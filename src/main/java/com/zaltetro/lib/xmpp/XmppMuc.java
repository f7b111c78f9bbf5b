/*
 * Wraps Smack's multi-user chat API for the app: creating, configuring, joining, leaving and
 * listing rooms, inviting users and sending private room messages. Room names become room JIDs by
 * appending KFTools.APP_AT_MUC_DOMAIN. Joined MultiUserChat objects are cached in a static map
 * keyed by that JID, which the leave methods read back. The static connection is filled in by the
 * listener that registerListener installs, and settings by the constructor, so getInstance and
 * registerListener must run before the static join methods can work. Most methods act only when
 * that connection exists and is authenticated, usually showing a network-check toast otherwise.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFChatGroupsEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * 群聊封装类
 * 
 */
public class XmppMuc {
	/**
	 * Set by the connection-change listener from registerListener, not by the constructor; it is
	 * null until the first connection arrives and is shared by every static method here.
	 */
	static XMPPConnection connection;
	private static XmppMuc instance;
	
	// chat rooms
	private static Map/*String, MultiUserChat*/ chatRooms = new HashMap();

	/**
	 * Assigned only in the constructor, so joinRoom and getMyJoinedRoomsEntity dereference null if
	 * getInstance was never called.
	 */
	static KFSettingsManager settings;
	

	/**
	 * Constructor.
	 *
	 * @param context the Android context to use
	 */
	private XmppMuc(Context context) {
		settings = KFSettingsManager.getSettingsManager(context);
		
		// Prepares the shared history field with a zero character limit; the three-argument
		// joinRoom builds its own local history and does not read this field.
		history = new DiscussionHistory();
		history.setMaxChars(0);
	}

	/**
	 * Register the listener to listen for connection change.
	 *
	 * @param xmppManager the manager for the Xmpp connection
	 */
	public void registerListener(KFXmppManager xmppManager) {

		// XmppMuc$1 stores each new connection in the static connection field and adds the
		// invitation handler to it.
		xmppManager.registerConnectionChangeListener(new XmppMuc$1(this));
	}

	public static XmppMuc getInstance(Context context)
	{
		// Only the first call's context is used; later calls return the same instance and ignore
		// their argument.
		if(instance == null)
		{
			instance = new XmppMuc(context);
		}
		return instance;
	}
	
	/**
	 * Creates a room under the nickname belongsToUser and accepts the server's default
	 * configuration by submitting an empty form, as XEP-0045 instant rooms are made. The room is
	 * cached only when both steps succeed; any exception is printed and nothing is cached.
	 */
	public void createInstantRoom(String roomName,String belongsToUser)
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
	        String roomjid = roomName + KFTools.APP_AT_MUC_DOMAIN;
	        MultiUserChat muc = new MultiUserChat(connection, roomjid);
	        try {
	            muc.create(belongsToUser);
	            Form submitForm = new Form(Form.TYPE_SUBMIT);
	
	            muc.sendConfigurationForm(submitForm);
	        } catch (Exception e) {
	            e.printStackTrace();
	            return;
	        }
	        chatRooms.put(roomjid, muc);
	        
	        return;
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	// create and config muc room
	public boolean createReservedRoom(String roomName)
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
	        String roomjid = roomName + KFTools.APP_AT_MUC_DOMAIN;
	        MultiUserChat muc = new MultiUserChat(connection, roomjid);
	        try {
	            // Creates the room under the current user's name; the server keeps a newly created
	            // room locked until the configuration form below is submitted.
	            muc.create(settings.getUsername());
	            
	            //设置群信息
	            Form form = muc.getConfigurationForm().createAnswerForm();    //创建答复        
	            // Answers the server's own configuration form: named after roomName, public,
	            // persistent, moderated, open to non-members, with invites, subject changes and
	            // logging on. Setting a field the server's form lacks throws, which lands in the
	            // catch below as a general creation failure.
	            form.setAnswer("muc#roomconfig_roomname", roomName);    //房间名
	            form.setAnswer("muc#roomconfig_roomdesc", "room description");    //描述
	            form.setAnswer("muc#roomconfig_enablelogging", true);    //开启聊天记录        
	            form.setAnswer("muc#roomconfig_changesubject", true);    //所有人允许改变主题        
	            form.setAnswer("muc#roomconfig_allowinvites", true);    //允许邀人        
	            form.setAnswer("muc#roomconfig_allowvisitorstatus", true);    //允许游客看到聊天状态
	            form.setAnswer("muc#roomconfig_allowvisitornickchange", true);    //允许游客昵称改变        
	            form.setAnswer("muc#roomconfig_allowvoicerequests", true);    //允许游客发言        
	            form.setAnswer("muc#roomconfig_voicerequestmininterval", 1800);    //发言时间间隔        
	            form.setAnswer("allow_private_messages", true);    //允许私聊        
	            form.setAnswer("allow_query_users", true);    //允许查询occupant信息
	            
	            form.setAnswer("muc#roomconfig_publicroom", true);    //房间对外可见
	            form.setAnswer("muc#roomconfig_persistentroom", true);    //持久存储的房间
	            form.setAnswer("public_list", true);    //允许occupants列表公开访问        
	            form.setAnswer("muc#roomconfig_moderatedroom", true);    //房间审核
	            form.setAnswer("muc#roomconfig_membersonly", false);    //房间只受邀人和成员        
	            form.setAnswer("muc#roomconfig_passwordprotectedroom", false);    //密码保护聊天室
	            form.setAnswer("muc#roomconfig_roomsecret", "ROOM_SECRET");    //房间密码        
	            muc.sendConfigurationForm(form);
	        } catch (Exception e) {
	            e.printStackTrace();
	            
	            // This exact message is taken as the sign that the room already exists; the user
	            // is told so and the existing room is joined, but the method still returns false.
	            if("Creation failed - Missing acknowledge of room creation.".equals(e.getMessage()))
	            {
	            	KFMainService.displayToast("此聊天室已经存在,请重新输入",null,false);
	            	KFMainService.displayToast("创建群组失败：群组已经存在,正在加入此群组",null,false);
	            	joinRoom(roomName);
	            }
	            else
	            {
	            	KFMainService.displayToast("创建群组失败",null,false);
	            }
	            return false;
	        }
	        // Joining after creation is what puts the room into chatRooms; a failed join is only
	        // printed inside joinRoom and does not change the true result.
	        KFMainService.displayToast("创建群组成功",null,false);
	
	        // join the handler's own room
	        joinRoom(roomName);
	        
	        return true;
	        
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
			
	        return false;
		}
	}
	
	
	// logs the rooms hosted by the MUC service
	public void initHostRoom()
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
			try {
				// Asks the MUC service for its hosted rooms and only logs each name and JID;
				// errors are printed and nothing is returned.
				Collection<HostedRoom> roomCollection = MultiUserChat.getHostedRooms(connection, KFTools.APP_MUC_DOMAIN);
				for(HostedRoom r : roomCollection)
				{
					KFLog.dd("名字："+ r.getName() + " - ID:" + r.getJid());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	/**
	 * Same discovery as initHostRoom, but each hosted room becomes a KFChatGroupsEntity of JID and
	 * name. A failure partway keeps the rooms already added. An unauthenticated connection gives
	 * an empty list after a toast.
	 */
	public static List getALLChatRooms()
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
			// This local list shadows the static chatRooms map, so the room cache is not touched
			// here.
			List chatRooms = new ArrayList();
		
			try {
				Collection<HostedRoom> roomCollection = MultiUserChat.getHostedRooms(connection, KFTools.APP_MUC_DOMAIN);
				for(HostedRoom r : roomCollection)
				{
					KFLog.dd("名字："+ r.getName() + " - ID:" + r.getJid());
					KFChatGroupsEntity entity = new KFChatGroupsEntity(r.getJid(),r.getName());
					chatRooms.add(entity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return chatRooms;
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
			return new ArrayList();
		}
	}
	
	
	// prints the items discovered at the given address
	public void init(String serverurl)
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
			List result = new ArrayList();
			ServiceDiscoveryManager mServiceDiscoveryManager = ServiceDiscoveryManager
			.getInstanceFor(connection);
		
			try {
				// Lists the disco items of serverurl and prints each entity ID and name to
				// standard output; an XMPPException stops the loop and is printed. Without an
				// authenticated connection nothing happens, not even a toast.
				DiscoverItems items = mServiceDiscoveryManager
				.discoverItems(serverurl);
				for (Iterator it = items.getItems(); it.hasNext();) {
					DiscoverItems.Item item = (DiscoverItems.Item) it.next();
					System.out.println(item.getEntityID());
					System.out.println(item.getName());
					result.add(item);
				}
			}  catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Returns the occupant nicknames of a room. It reuses the cached MultiUserChat when the room
	 * was joined here and otherwise builds a fresh one; no connection check is made.
	 */
	public ArrayList getAllMember(String roomname)
	{
		ArrayList allMember = new ArrayList();
		
		MultiUserChat multiUserChat;
		String roomjid = roomname + KFTools.APP_AT_MUC_DOMAIN;
		multiUserChat = (MultiUserChat) chatRooms.get(roomjid);
		if (multiUserChat == null) {
			multiUserChat = new MultiUserChat(connection, roomjid);
		}
		Iterator<String> it = multiUserChat.getOccupants();
		while(it.hasNext())
		{
			String member = it.next();
			// Occupant JIDs look like room@service/nick, so the text after the first slash is the
			// nickname, e.g. "dev@service/alice" gives "alice"; with no slash indexOf is -1 and
			// the whole string is kept.
			allMember.add( member.substring(member.indexOf("/") + 1) );
		}
		
		return allMember;
	}

	/**
	 * Join a multi-user chat room.
	 * 
	 * @param room
	 *            the room name; the MUC domain is appended to it
	 */
	public static void joinRoom(String room) {
		
		if((connection != null)&&(connection.isAuthenticated()))
		{
			
			String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
			MultiUserChat multiUserChat;
			multiUserChat = new MultiUserChat(connection, roomjid);
			try {
				// Joins with the current user's name as nickname; on failure the error is printed
				// and the room is not cached. A new MultiUserChat is built on each call, so
				// joining again replaces the cached entry for that JID.
				multiUserChat.join(settings.getUsername());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			chatRooms.put(roomjid, multiUserChat);
			
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	/**
	 * Join a password-protected multi-user chat room.
	 * 
	 * @param room
	 *            the room name; the MUC domain is appended to it
	 */
	public static void joinRoom(String room,String password) {
		
		if((connection != null)&&(connection.isAuthenticated()))
		{
			
			String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
			MultiUserChat multiUserChat;
			multiUserChat = new MultiUserChat(connection, roomjid);
			try {
				// Same as the one-argument joinRoom but passes the room password; this is the path
				// taken when an invitation arrives.
				multiUserChat.join(settings.getUsername(),password);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			chatRooms.put(roomjid, multiUserChat);
			
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	
	private static DiscussionHistory history;
	
	
	/**
	 * Join a multi-user chat room, requesting a limited number of history
	 * messages.
	 * 
	 * @param room
	 *            the room name; the MUC domain is appended to it
	 */
	public static void joinRoom(String room,String password,
			int historyCharacters) {
		
		if((connection != null)&&(connection.isAuthenticated()))
		{
			
			String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
			MultiUserChat multiUserChat;
			multiUserChat = new MultiUserChat(connection, roomjid);
			
			// This local history shadows the static field. setMaxStanzas limits history by message
			// count, so historyCharacters is applied as a number of stanzas, e.g. 20 requests at
			// most 20 earlier messages.
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(historyCharacters);
			

            try {
                // Waits up to Smack's configured packet reply timeout for the server to
                // acknowledge the join.
                multiUserChat.join(settings.getUsername(), password, history,
                        SmackConfiguration.getPacketReplyTimeout());
            } catch (Exception e) {
                e.printStackTrace();
                return;

            }
			chatRooms.put(roomjid, multiUserChat);
			
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	/**
	 * Leave a multi-user chat room.
	 * 
	 * @param room
	 *            the room name; the MUC domain is appended to it
	 */
	public static void leaveRoom(String room) {
		
		if((connection != null)&&(connection.isAuthenticated()))
		{
			String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
			// Only rooms joined through this class are found in the cache; leaving does not remove
			// the entry, so the JID stays in the map afterwards.
			MultiUserChat multiUserChat = (MultiUserChat) chatRooms.get(roomjid);
			if (multiUserChat != null) {
				KFLog.dd("will leave:"+room);
				multiUserChat.leave();
			}else{
				KFLog.dd("not found:"+room);
			}
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}

	/**
	 * Leave all multi-user chat rooms.
	 */
	public static void leaveRoom() {
			Set roomsJIDSet = chatRooms.keySet();
			for (Iterator iter = roomsJIDSet.iterator(); iter.hasNext();) {
				String roomjid = (String) iter.next();
				MultiUserChat multiUserChat = (MultiUserChat) chatRooms.get(roomjid);
				// Because entries remain after a single leaveRoom(room), isJoined skips rooms
				// already left instead of leaving them twice; no connection check is made here.
				if (multiUserChat.isJoined()) {
					multiUserChat.leave();
				}
			}
	}

	/**
	 * Invite a user to the room.
	 * 
	 * @param room
	 *            the room name; the MUC domain is appended to it
	 * @param user
	 *            the username of the invitee.
	 * @param reason
	 *            the reason to invite.
	 */
	public void inviteUser(String room, String user, String reason) {
		
		if((connection != null)&&(connection.isAuthenticated()))
		{
		
			// The username becomes a bare JID by appending APP_AT_DOMAIN.
			String userJID = user + KFTools.APP_AT_DOMAIN;
			String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
			MultiUserChat multiUserChat;
			// A fresh MultiUserChat is used without joining the room. The rejection listener is
			// empty, so declined invitations have no effect.
			multiUserChat = new MultiUserChat(connection, roomjid);
	
			multiUserChat.addInvitationRejectionListener(new InvitationRejectionListener(){
	
			public void invitationDeclined(String invitee, String reason) {
				// rejections are ignored
				}
			});
			
			multiUserChat.invite(userJID, reason);
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	

    /**
     * Join the room and invite a user to it.
     * @param room the room name; the MUC domain is appended to it
     * @param nickname the nickname used to join the room.
     * @param user the username of the invitee.
     * @param reason the reason to invite.
     */
    public void inviteUser(String room,String nickname,String user,String reason){
        
        if((connection != null)&&(connection.isAuthenticated()))
        {
            
            String userJID = user + KFTools.APP_AT_DOMAIN;
            String roomjid = room + KFTools.APP_AT_MUC_DOMAIN;
            MultiUserChat multiUserChat;
            multiUserChat = new MultiUserChat(connection, roomjid);
        
            try { 
            	// Joins under the given nickname and caches the room before inviting; if joining
            	// fails, nobody is invited.
            	multiUserChat.join(nickname);
            } catch (Exception e) { 
                e.printStackTrace();
                return;
            }
            chatRooms.put(roomjid, multiUserChat);
            
            multiUserChat.addInvitationRejectionListener(new InvitationRejectionListener(){
    
            public void invitationDeclined(String invitee, String reason) {
                // rejections are ignored
                }
            });
            
            multiUserChat.invite(userJID, reason);
        }else{
            KFMainService.displayToast("请检查网络连接",null,false);
        }
    }
    
	
	/**
	 * Does MUC is supported.
	 * 
	 * @param user
	 * @return the boolean
	 */
	public boolean isMUCSupported(String user) {
		
			// Builds a full JID with the app name as resource and asks that entity whether it
			// supports MUC; no connection check is made.
			String userJID = user + KFTools.DOMAIN + "/" + KFTools.APP_NAME;
			return MultiUserChat.isServiceEnabled(connection, userJID);
	}

	/**
	 * Get the multi-user chat room list.
	 * 
	 * @return the collection
	 */
	public static List getJoinedRooms(String user) {
		if((connection != null)&&(connection.isAuthenticated()))
		{
			// Asks the given user's full JID which rooms it has joined. Unlike the other listing
			// methods, an unauthenticated connection gives null rather than an empty list, so
			// callers must check for null.
			String userJID = user + KFTools.DOMAIN + "/" + KFTools.APP_NAME;
			Iterator joinedRoomsIterator = MultiUserChat.getJoinedRooms(connection, userJID);
			List joinedRooms = new ArrayList();
			while(joinedRoomsIterator.hasNext())
			{
				String data = (String)joinedRoomsIterator.next();
				KFLog.dd(user+":"+data);
				
				joinedRooms.add(data);
			}
			return joinedRooms;
			
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
			return null;
		}
	}
	
	public static List getMyJoinedRoomsEntity()
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
			
			// Same query for the logged-in user, wrapping each room JID in a KFChatGroupsEntity;
			// it returns an empty list when not authenticated.
			String userJID = settings.getUsername() + KFTools.DOMAIN + "/" + KFTools.APP_NAME;
			Iterator joinedRoomsIterator = MultiUserChat.getJoinedRooms(connection, userJID);
			List joinedRooms = new ArrayList();
			while(joinedRoomsIterator.hasNext())
			{
				String data = (String)joinedRoomsIterator.next();
				KFLog.dd(data);
				joinedRooms.add(new KFChatGroupsEntity(data));
			}
			return joinedRooms;
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
			return new ArrayList();
		}
	}
		
	public static boolean isMUCRoom(String jid)
	{	
		// parseServer keeps the part between @ and /, e.g. "team@" + APP_MUC_DOMAIN + "/bob"
		// yields APP_MUC_DOMAIN and gives true.
		return  StringUtils.parseServer(jid).equals(KFTools.APP_MUC_DOMAIN);
	}
	
	
	public void startPrivateChatWith(String muc_id, String nickname,String message)
	{
		if((connection != null)&&(connection.isAuthenticated()))
		{
			// muc_id is used as the full room JID, with no domain appended. A new MultiUserChat is
			// built rather than taking the cached one, and replies to the private chat go to the
			// empty listener.
			MultiUserChat muc = new MultiUserChat(connection, muc_id);
			Chat chat = muc.createPrivateChat(nickname, new MessageListener(){
				public void processMessage(Chat chat, Message message) {
					// incoming private messages are ignored
				}
			});
			try {
				chat.sendMessage(message);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}else{
			KFMainService.displayToast("请检查网络连接",null,false);
		}
	}
	
	
	public static RoomInfo getRoomInfo(String room)
	{
		try {
			// room is passed as given, so it must already be a full room JID; any XMPPException
			// becomes null.
			return  MultiUserChat.getRoomInfo(connection, room);
		} catch (XMPPException e) {
			return null;
		}
	}	

}
