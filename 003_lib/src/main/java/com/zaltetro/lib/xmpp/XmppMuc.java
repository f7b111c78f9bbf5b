/*
 * Wraps Smack multi-user chat for the app: creating instant and persistent rooms, joining and
 * leaving them, inviting users, listing hosted and joined rooms, and messaging one occupant
 * privately. All state is static and shared by every caller. The connection is fetched again from
 * KFXmppManager each time the listener added by registerListener is notified, and most operations
 * first check that it is present and authenticated, otherwise showing a toast, returning an empty
 * or false result, or doing nothing. A short room name becomes a room address by appending
 * KFTools.APP_AT_MUC_DOMAIN, and joined MultiUserChat objects are kept under that address so
 * leaveRoom can find them. getInstance must run before anything that reads settings, because only
 * the constructor assigns it.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFChatGroupsEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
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
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class XmppMuc {
	
	/**
	 * Lazily created singleton; see getInstance.
	 */
	private static XmppMuc instance = null;
	
	/**
	 * Maps a full room address (name plus KFTools.APP_AT_MUC_DOMAIN) to the MultiUserChat used to
	 * join it. The joinRoom overloads fill it, and both leaveRoom methods read it.
	 */
	private static Map rooms = new HashMap();
    private static DiscussionHistory history;
    /**
     * Assigned only in the constructor. joinRoom and createReservedRoom use its username as the
     * room nickname.
     */
    private static KFSettingsManager settings;
    /**
     * Package-visible and replaced on every connection-change notification. It stays null until
     * the first notification arrives.
     */
    static XMPPConnection connection;
    
    private XmppMuc(Context context)
    {
    	settings = KFSettingsManager.getSettingsManager(context);
    	
        history = new DiscussionHistory();
        // With zero characters allowed, a join that passes this object asks the service to replay
        // no past messages.
        history.setMaxChars(0);

    }

	/**
	 * The callback runs on every change, connected or not, because the status flag is never read.
	 * Each call stores the current connection and adds another invitation listener to it. That
	 * listener joins any room this account is invited to, and exceptions are only printed.
	 */
	public void registerListener(KFXmppManager xmppManager) {
		xmppManager.registerConnectionChangeListener(new ConnectionChangeListener(){
			
			@Override
			public void notifyConnectionChanged(boolean current_connected_status) {
				try {
					// 初始化XMPPConnection
					connection = KFXmppManager.getInstanceConnection();

					// 收到邀请时自动加入房间
					MultiUserChat.addInvitationListener(connection, new InvitationListener() {

						@Override
						public void invitationReceived(Connection connection, String room, String inviter,
								String reason, String password, Message message) {
							KFLog.d("room:" + room + ",inviter:" + inviter + ",reason:" + reason
									+ ",password:" + password + "message:" +message.getFrom()+":"+message.getBody());

							// parseName keeps the part before '@', so joinRoom can append the MUC
							// domain again. For example, "lobby@" plus the MUC domain becomes
							// "lobby".
							String roomname = StringUtils.parseName(room);
							XmppMuc.joinRoom(roomname);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		});
	}
	
	/**
	 * The first call's context feeds the settings lookup, and contexts passed on later calls are
	 * ignored.
	 */
	public static XmppMuc getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new XmppMuc(context);
		}
		
		return instance;
	}
	
    /**
     * 创建临时房间，当房间所有用户退出的时候自动销毁
     * @param roomName-房间名称，nickname-昵称
     */
    public void createInstantRoom(String roomName, String nickname)
    {
        // Creates the room, then submits an empty "submit" form, which accepts the service's
        // default configuration as an instant room.
        if(connection != null && connection.isAuthenticated())
        {
            String roomAtMucSubDomain = roomName + KFTools.APP_AT_MUC_DOMAIN;
            MultiUserChat muc = new MultiUserChat(connection, roomAtMucSubDomain);
            try {
                muc.create(nickname);
                muc.sendConfigurationForm(new Form("submit"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Shown when there is no authenticated connection, and no room is created.
            KFMainService.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", null, false);
        }
    }
    
    /**
     * 创建预约房间
     * @param roomName-房间名称
     * @return true-创建成功false-创建失败
     */
    public boolean createReservedRoom(String roomName) {
        // Creates the room with the stored username as nickname, then fills an answer form from
        // the service's configuration form and submits it. After that it joins the room and
        // returns true. With no authenticated connection it returns false without a toast.
        if(connection != null && connection.isAuthenticated())
        {
            String roomAtMucSubDomain = roomName+KFTools.APP_AT_MUC_DOMAIN;
            MultiUserChat muc = new MultiUserChat(connection, roomAtMucSubDomain);
            try {
                muc.create(settings.getUsername());
                // Get the the room's configuration form
                Form form = muc.getConfigurationForm();
                
                // Create a new form to submit based on the original form
                Form submitForm = form.createAnswerForm();
                // Smack's setAnswer throws when the service's form has no field of this name, so
                // any missing field below ends in the catch block.
                submitForm.setAnswer("muc#roomconfig_roomname", roomName);
                submitForm.setAnswer("muc#roomconfig_roomdesc", "room description");
                // 该房间可记录，其占用记录则归属于该房间持久保存。
                submitForm.setAnswer("muc#roomconfig_enablelogging", true);
                //该房间可变更主题
                submitForm.setAnswer("muc#roomconfig_changesubject", true);
                // 该房间可邀请用户加入
                submitForm.setAnswer("muc#roomconfig_allowinvites", true);
                //该房间访客可修改其占用状态
                submitForm.setAnswer("muc#roomconfig_allowvisitorstatus", true);
                // 该房间访客可修改其昵称
                submitForm.setAnswer("muc#roomconfig_allowvisitornickchange", true);
                // 该房间可管理语音会话
                submitForm.setAnswer("muc#roomconfig_allowvoicerequests", true);
                // 语音会话请求的最小间隔（秒）
                submitForm.setAnswer("muc#roomconfig_voicerequestmininterval", 1800);
                
                // 允许私聊及查询占用者
                submitForm.setAnswer("allow_private_messages", true);
                submitForm.setAnswer("allow_query_users", true);
                
                //该房间可被所有参与者搜索(就是在房间列表中查询到)
                submitForm.setAnswer("muc#roomconfig_publicroom", true);
                
                //永久房间
                submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                
                submitForm.setAnswer("public_list", true);
                
                //该房间为审核式房间
                submitForm.setAnswer("muc#roomconfig_moderatedroom", true);
                
                //该房间为公开房间
                submitForm.setAnswer("muc#roomconfig_membersonly", false);
                
                //该房间无需密码
                submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);
                submitForm.setAnswer("muc#roomconfig_roomsecret", "ROOM_SECRET_PLACEHOLDER");
                
                muc.sendConfigurationForm(submitForm);
            } catch (Exception e) {
                e.printStackTrace();
                // This specific message counts as success: the room is joined here and control
                // continues to the join and true return below. Any other failure returns false.
                if(e.getMessage().equals("Creation failed - Missing acknowledge of room creation."))
                {
                    joinRoom(roomName);
                }
                else
                {
                    return false;
                }
            }
            
            // The join's own failures are only printed there and do not change the true result.
            joinRoom(roomName);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * 初始化主持的所有房间
     */
    public void initHostRoom()
    {
        if(connection != null && connection.isAuthenticated())
        {
            try {
                Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(connection, KFTools.APP_MUC_DOMAIN);
                for(HostedRoom hostedRoom: hostedRooms)
                {
                    KFLog.d("\ufffd\ufffd\ufffd\u05a3\ufffd"+hostedRoom.getName() + " - ID:"+hostedRoom.getJid());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 获取主持的所有房间
     */
    public static List getALLChatRooms()
    {
        if(connection != null && connection.isAuthenticated())
        {
            List chatRooms = new ArrayList();
            try {
                Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(connection, KFTools.APP_MUC_DOMAIN);
                for(HostedRoom hostedRoom: hostedRooms)
                {
                    KFLog.d("\ufffd\ufffd\ufffd\u05a3\ufffd"+hostedRoom.getName() + " - ID:"+hostedRoom.getJid());
                    KFChatGroupsEntity chatgroupentity = new KFChatGroupsEntity(hostedRoom.getJid(), hostedRoom.getName());
                    chatRooms.add(chatgroupentity);
                }
                return chatRooms;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return chatRooms;
        }
        else
        {
            KFMainService.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", null, false);
            return new ArrayList();
        }
    }

    /**
     * Lists the service-discovery items of servername and prints each entity ID and name to
     * standard output. An XMPPException is printed and ends the listing.
     */
    public void init(String servername)
    {
        if(connection != null && connection.isAuthenticated())
        {
            List serviceEntityList = new ArrayList();
            ServiceDiscoveryManager disco =
                    ServiceDiscoveryManager.getInstanceFor(connection);
            try {
                DiscoverItems items = disco.discoverItems(servername);
                Iterator it = items.getItems();
                while (it.hasNext()) {
                    DiscoverItems.Item ivo = (DiscoverItems.Item)it.next();
                    System.out.println(ivo.getEntityID());
                    System.out.println(ivo.getName());
                    serviceEntityList.add((Object) ivo);
                }
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Does not check the connection. Reads the occupants known to a MultiUserChat object created
     * here for the room address.
     */
    public ArrayList getAllMember(String roomname)
	{
		ArrayList rolemember = new ArrayList();
		
		String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
		
		 MultiUserChat multiUserChat = new MultiUserChat(connection, roomAtMucSubDomain);
		 
	      Iterator<String> it = multiUserChat.getOccupants();
	      while (it.hasNext()) {
	        String occupant = (String) it.next();
	        
	        // An occupant address looks like room@service/nick, so the text after the first '/' is
	        // the nickname. For example, "lobby@muc/alice" gives "alice". Without a '/', indexOf
	        // gives -1, so the substring starts at 0 and the whole string is kept.
	        String fromName = occupant.substring(occupant.indexOf("/") + 1);
	        rolemember.add(fromName);
	       
	      }
	      
	      return rolemember;
	      
	}
	
	/**
	 * 加入会议室
	 * 
	 * @param roomname
	 *            会议室名称
	 */
	public static void joinRoom(String roomname) {

	    // Joins with the stored username as nickname. On failure it returns before storing, and on
	    // success it replaces any earlier entry for the same address.
	    if(connection != null && connection.isAuthenticated())
	    {
    		String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
    	
            // 使用XMPPConnection创建一个MultiUserChat窗口
    		MultiUserChat muc2 = new MultiUserChat(connection, roomAtMucSubDomain);
    		
    		try {
    			muc2.join(settings.getUsername());
    		} catch (Exception e) {
    			e.printStackTrace();
    			return;
    		}

    		rooms.put(roomAtMucSubDomain, muc2);
	    }
	    else
	    {
	        KFMainService.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", null, false);
	    }

	}
	
	/**
	 * Same flow as the one-argument join, but sends roompassword with the join request.
	 */
	public static void joinRoom(String roomname, String roompassword)
	{
	    if(connection != null && connection.isAuthenticated())
	    {
    		String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
    	
            // 使用XMPPConnection创建一个MultiUserChat窗口
    		MultiUserChat muc2 = new MultiUserChat(connection, roomAtMucSubDomain);
    		
    		try {
    			muc2.join(settings.getUsername(), roompassword);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		rooms.put(roomAtMucSubDomain, muc2);
	    }
	    else
	    {
	        KFMainService.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", null, false);
	    }
	}
	
	/**
	 * The local history shadows the static field and limits the replayed messages to maxnumber
	 * stanzas. The wait is Smack's packet reply timeout. With no authenticated connection it does
	 * nothing, not even a toast.
	 */
	public static void joinRoom(String roomname, String roompassword, int maxnumber)
    {
        
        if(connection != null && connection.isAuthenticated())
        {
            String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
        
            // 使用XMPPConnection创建一个MultiUserChat窗口
            MultiUserChat muc2 = new MultiUserChat(connection, roomAtMucSubDomain);
            
            DiscussionHistory history = new DiscussionHistory();
            history.setMaxStanzas(maxnumber);
            
            try {
                // 加入此会议室,并且获取历史记录
                muc2.join(settings.getUsername(), roompassword, history, SmackConfiguration.getPacketReplyTimeout());
            } catch (Exception e) {
                e.printStackTrace();
            }

            rooms.put(roomAtMucSubDomain, muc2);
        }
    }
	
	/**
	 * Finds the room only if a joinRoom overload in this class stored it under the same address.
	 */
	public static void leaveRoom(String roomname)
	{
	    if(connection != null && connection.isAuthenticated())
	    {
    		String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
    		MultiUserChat muc2 = (MultiUserChat)rooms.get(roomAtMucSubDomain);
    		if(muc2 != null){
    			KFLog.d("will leave:" + roomname);
    			muc2.leave();
    		}
    		else{
    			KFLog.d("not found:" + roomname);
    		}
	    }
	}
	
	/**
	 * Does not check the connection. It leaves each stored room whose MultiUserChat still reports
	 * itself joined.
	 */
	public static void leaveRoom()
	{
        Iterator it = rooms.keySet().iterator(); // key集合选代器

        while (it.hasNext()) {
            String room_id = (String) it.next();
            MultiUserChat muc2 = (MultiUserChat)rooms.get(room_id);
            if(muc2.isJoined())
            {
                muc2.leave();
            }
        }
	}
	
	/**
	 * 邀请用户到某个聊天室
	 * @param roomname-房间名称，invitee-邀请用户，reason-邀请词
	 */
	public void inviteUser(String roomname, String invitee, String reason)
	{
	    // invitee plus KFTools.APP_AT_DOMAIN forms the user's address. The invitation is sent
	    // without joining first, and the rejection listener is empty, so declines are ignored.
	    if(connection != null && connection.isAuthenticated())
	    {
	        String invitee_jid = invitee + KFTools.APP_AT_DOMAIN;
	        
            String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
        
            // 使用XMPPConnection创建一个MultiUserChat窗口
            MultiUserChat muc2 = new MultiUserChat(connection, roomAtMucSubDomain);
            
            muc2.addInvitationRejectionListener(new InvitationRejectionListener(){

                @Override
                public void invitationDeclined(String invitee, String reason) {
                        
                }
                
            });

            muc2.invite(invitee_jid, reason);
	    }
	}
	
	/**
	 * 邀请用户到某个聊天室
	 * @param roomname-房间名称，nickname-昵称，invitee-邀请用户，reason-邀请词
	 */
	public void inviteUser(String roomname, String nickname, String invitee, String reason)
	{
	    if(connection != null && connection.isAuthenticated())
	    {
	        
	        String invitee_jid = invitee + KFTools.APP_AT_DOMAIN;
	        
            String roomAtMucSubDomain = roomname + KFTools.APP_AT_MUC_DOMAIN;
        
            // 使用XMPPConnection创建一个MultiUserChat窗口
            MultiUserChat muc2 = new MultiUserChat(connection, roomAtMucSubDomain);
            
            try {
                muc2.join(nickname);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            muc2.addInvitationRejectionListener(new InvitationRejectionListener(){

                @Override
                public void invitationDeclined(String invitee, String reason) {
                        
                }
                
            });
                
            muc2.invite(invitee_jid, reason);
	    }
	    
	    
	}
	

	
	/**
	 * Does not check the connection. It appends a fixed server and resource to username to form
	 * the full address it queries.
	 */
	public boolean isMUCSupported(String username)
	{
		/*********判断某个用户是否支持MUC*********/
		return MultiUserChat.isServiceEnabled(connection, username+"@im.example/android_sdk");
	}
	
	/**
	 * Returns the addresses of the rooms the given user has joined, using the same fixed suffix.
	 * It returns null when not authenticated, whereas getMyJoinedRoomsEntity returns an empty
	 * list.
	 */
	public static List getJoinedRooms(String username)
	{
	    if(connection != null && connection.isAuthenticated())
	    {
            //获得该用户加入的所有房间
    		Iterator iterator = MultiUserChat.getJoinedRooms(connection,username+"@im.example/android_sdk");
    		List roomnamelist = new ArrayList();
    		while(iterator.hasNext())
    		{
    			String roomname = (String)iterator.next();
    			
    			KFLog.d(username + ":" + roomname);
    			
    			roomnamelist.add(roomname);
    		}
    		
    		return roomnamelist;
	    }
	    
	    return null;
	}
	
	/**
	 * Wraps each joined room address of the stored username in a KFChatGroupsEntity built from the
	 * address alone.
	 */
	public static List getMyJoinedRoomsEntity()
	{
        if(connection != null && connection.isAuthenticated())
        {
            //获得该用户加入的所有房间
            Iterator iterator = MultiUserChat.getJoinedRooms(connection, settings.getUsername() + "@im.example/android_sdk");
            List roomnamelist = new ArrayList();
            while(iterator.hasNext())
            {
                String roomJid = (String)iterator.next();
                
                KFLog.d(roomJid);
                
                KFChatGroupsEntity chatgroupentity = new KFChatGroupsEntity(roomJid);
                roomnamelist.add(chatgroupentity);
            }
            
            return roomnamelist;
        }
        
        return new ArrayList();
	}
	
	public static boolean isMUCRoom(String from)
	{
	    // parseServer returns the domain between '@' and any '/'. For example, "lobby@" plus the
	    // MUC domain plus "/alice" gives the MUC domain, so the result is true. The comparison is
	    // exact and case-sensitive.
	    String foreignDomain = StringUtils.parseServer(from);
        if(foreignDomain.equals(KFTools.APP_MUC_DOMAIN))
        {
            // 房间聊天消息
            return true;
        }	    
	    else
        {
	        // 好友一对一聊天消息
            return false;
        }
	}
	/**
	 * 已经是参与者，向其他参与者发起单独聊天（one-one chat）
	 * @param roomname-room jid，fromname-exist participant，message-消息内容
	 */
	public void startPrivateChatWith(String roomname, String fromname, String message)
	{
	    // Unlike the other methods, roomname here is already the full room address. fromname is
	    // passed to createPrivateChat as the occupant, and replies reach an empty listener.
	    if(connection != null && connection.isAuthenticated())
	    {
            MultiUserChat muc2 = new MultiUserChat(connection, roomname);
            Chat chat = muc2.createPrivateChat(fromname, new MessageListener() {
                
                @Override
                public void processMessage(Chat chat, Message message) {
                    
                }
            });
            
            try {
                chat.sendMessage(message);
            } catch (XMPPException e) {
                e.printStackTrace();
            }
	    }
	    else
	    {
	        KFMainService.displayToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", null, false);
	    }
	    
	}
	
	/**
	 * Expects a full room address and does not check the connection. It returns null when the
	 * query throws an XMPPException.
	 */
	public static RoomInfo getRoomInfo(String roomname)
    {
	    try {
            return MultiUserChat.getRoomInfo(connection, roomname);
        } catch (XMPPException e1) {
            return null;
        }
    }
}
