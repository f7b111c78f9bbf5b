/*
 * Manages a server-side XMPP privacy list named "blacklist" that blocks messages from chosen
 * users. The static methods share a static connection. It is captured by the listener that
 * registerListener installs on an instance from getInstance. Until that connection exists and is
 * authenticated, every method returns without contacting the server. Each operation first asks
 * isPrivacyListExisting, then fetches the list, edits its items and writes them back through
 * PrivacyListManager. Users are matched as username plus KFTools.DOMAIN, and add, remove and
 * lookup build this form the same way.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.utils.KFLog;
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

public class XmppBlacklist
{	
	private static XmppBlacklist instance = null;
	/**
	 * Kept from the first getInstance call and used for the toasts in addUserToBlackList.
	 */
	private static Context context = null;
	
	static XMPPConnection connection = null;
	
	private XmppBlacklist(final Context context)
	{
		XmppBlacklist.context = context;
	}
	
	public void registerListener(final KFXmppManager xmppManager)
	{
		xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() 
		{			
			@Override
			public void newConnection(final XMPPConnection connection) 
			{
				// Assigns the static field, so each new connection reaches all the static methods.
				XmppBlacklist.this.connection = connection;
			}
		});		
	}	
	
	public static XmppBlacklist getInstance(final Context context)
	{
		if (null == instance)
		{
			instance = new XmppBlacklist(context);
		}
		
		return instance;
	}
	//---------------------------------------------------------------------------------------
	/*
	 * Build Blacklist
	 */
	
	public static List getPrivacyItems()
	{
		List items = new ArrayList();
		
		final String listName = "blacklist";// 黑名单服务器端标识，创建黑名单的时候用
		
		// Not connected or not authenticated yields an empty list, not null.
		if (connection == null || !connection.isAuthenticated())
			return items;
		
        PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(connection);
        // 先判断是否存在，存在则获取，不存在则返回空列表
        
		boolean isPrivacyListExist = isPrivacyListExisting(listName);
		
		if (isPrivacyListExist)
		{
			PrivacyList privacyList = null;
			if (null == privacyManager)
			{
				KFLog.d("privacy manager is null");
				// This exit returns null rather than an empty list, so callers must handle both.
				return null;
			}
			// A failed fetch also yields the empty list.
			try { privacyList = privacyManager.getPrivacyList(listName);} catch (Exception e1) { e1.printStackTrace(); return items;}
			items = privacyList.getItems();
		}
		else
		{
			items = new ArrayList();
		}
		
		return items;		
	}	
	
    /*
     * 增加黑名单成员
     */
    
    public static void addUserToBlackList(final String username)
    {
        String jid = username + KFTools.DOMAIN;
        String listName = "blacklist"; // 黑名单服务器端标识,创建黑名单的时候用
        
        if (connection != null && connection.isAuthenticated())
        {
            PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(connection);
            // 先获取存在不存在，如果存在获取，不存在创建
            List items = null;
            boolean isPrivacyListExist = isPrivacyListExisting(listName);

            // Loading the existing list lets the new entry be appended to the current members
            // instead of replacing them.
            if (isPrivacyListExist)
            {
                PrivacyList privacyList = null;
                try
                {
                    privacyList = privacyManager.getPrivacyList(listName);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_failed_to_make_blacklist")), null, false);//"创建黑名单失败！"
                    return;
                }

                items = privacyList.getItems();
            }
            else
            {
                items = new ArrayList();
            }

            // A deny rule whose order equals the current item count, e.g. with 3 existing items
            // the new one gets order 3 and sorts after them.
            PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.toString(), false, items.size());
            item.setValue(jid);
            // Only message stanzas from this JID are blocked; presence and IQ traffic still pass.
            item.setFilterMessage(true);
            // No duplicate check is made, so adding the same user twice stores two items.
            items.add(item);

            try
            {
            	if (null == privacyManager)
            	{
            		KFLog.d("privacy manager is null");
					KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_failed_to_make_blacklist")), null, false);//"创建黑名单失败！"
					return;
            	}
            	
                // The list must exist on the server before it can be made active; activating it
                // applies it to the current session.
                privacyManager.updatePrivacyList(listName, items);
                privacyManager.setActiveListName(listName);
                KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_make_blacklist_successed")), null, false);//"创建黑名单成功！"
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	KFMainService.displayToast(context.getString(KFResUtil.getResofR(context).getString("zaltetro_failed_to_make_blacklist")), null, false);//"创建黑名单失败！"
            }
        }
    } 	

    /*
     * 移除黑名单成员
     */
    
    public static void removeUserFromBlackList(final String username)
    {
    	String jid = username + KFTools.DOMAIN;
    	String listName = "blacklist";// 黑名单服务器端标识,创建黑名单的时候用
       
    	// Without an authenticated connection this returns silently.
    	if (connection == null || !connection.isAuthenticated())
    		return;
    	
        PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(connection);
        boolean isPrivacyListExist = isPrivacyListExisting(listName);
        if (isPrivacyListExist)
        {
            PrivacyList privacyList = null;
            if (null == privacyManager)
            {
            	KFLog.d("privacy manager is null");
            	return;
            }
            
            try { privacyList = privacyManager.getPrivacyList(listName);} catch (Exception e) {e.printStackTrace(); return;}
            
            List items = privacyList.getItems();

            // Removing through the iterator allows deletion during traversal; every jid item with
            // a matching value is removed, so duplicates all go.
            Iterator i = items.iterator();
            while (i.hasNext())
            {
                PrivacyItem item = (PrivacyItem) i.next();
                if (item.getType() == PrivacyItem.Type.jid)
                {
                    if (item.getValue().equals(jid))
                    {
                        i.remove();
                    }
                }
            }

            // With no members left the list is deleted instead of being stored empty, so
            // isPrivacyListExisting then reports false and the next add starts a fresh list.
            if (items.size() == 0)
            {
                try
                {
                    // 黑名单没有成员了，删除黑名单
                    privacyManager.deletePrivacyList(listName);
                }
                catch (Exception e)
                {
                    // Errors from the delete or the update are only printed; no toast is shown.
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    privacyManager.updatePrivacyList(listName, items);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // 不存在就无须删了
    }    
    
    /**
	 * 判断是否存在指定名称的隐私列表。
	 * 
	 * @param privacyListName
	 *            privacyListName
	 * @return boolean
	 */
    public static boolean isPrivacyListExisting(final String privacyListName)
    {
        // Stays false when there is no authenticated connection, no manager, or the fetch fails.
        boolean ret = false;
        if (connection != null && connection.isAuthenticated())
        {
        	final PrivacyListManager privacyManager =  PrivacyListManager.getInstanceFor(connection);
            if (null == privacyManager)
            {
            	KFLog.d("privacy manager is null");
            	return false;
            }
            
            PrivacyList[] lists = null;
            try
            {
            	// A failed fetch leaves lists null and reads as "no list", so addUserToBlackList
            	// would then start from an empty item list.
            	lists = privacyManager.getPrivacyLists(); 
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            if (null != lists)
            {
            	for ( int j= 0; j < lists.length; j++ )
            	{
            		KFLog.d("listname:" + lists[j].toString());
            		// Relies on PrivacyList.toString() yielding the list's name.
            		if ( lists[j].toString().equals(privacyListName) )
            		{
            			ret = true;
            			break;
            		}
            	}
            }
        }
        
        return ret;
	}    
    
    public static boolean isUserExistInPrivacyList(final String username)
    {
        String listName = "blacklist";//黑名单服务器端标识符
        boolean isExist = false;
        
        if (connection == null || !connection.isAuthenticated())
            return isExist;

        PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(connection);
        boolean isPrivacyListExist = isPrivacyListExisting(listName);

        if (isPrivacyListExist)
        {
            PrivacyList privacyList = null;
            try
            {
                privacyList = privacyManager.getPrivacyList(listName);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                // A failed fetch reports the user as not present.
                return isExist;
            }

            List items = privacyList.getItems();
            for (int i = 0; i < items.size(); i++)
            {
                PrivacyItem item = (PrivacyItem) items.get(i);
                // Compares every item's value regardless of item type, against the same username
                // plus DOMAIN form used when adding.
                if (item.getValue().equals(username+KFTools.DOMAIN))//此处格式和创建黑名单时候格式对应
                {
                	isExist = true;
                	break;
                }
            }
        }
        
        return isExist;
    }  
}
