/*
 * Lazily creates one shared instance and passes roster reads and writes to static RosterDao
 * methods. Any jid or nick containing a single quote is rejected with false before it reaches the
 * DAO. addRoster checks that the jid is absent before inserting it, stamped with
 * KFUtils.getDate().
 */
package com.zaltetro.lib.db;

import android.content.Context;

import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;

public class KFRosterHelper {
	private static KFRosterHelper instance = null;

	private KFRosterHelper(Context context)
	{
		new RosterDao(context);
	}
	
	public static KFRosterHelper getRosterHelper(Context context)
	{	
		// Only the first call's context is used; later calls return the existing instance whatever
		// context they pass.
		if (instance == null){
			instance = new KFRosterHelper(context);
		}
		
		return instance;
	}

	public boolean addRoster(String jid, String nick, int relation) {
			
		// A null jid or nick throws NullPointerException here instead of returning false.
		if (jid.contains("'") || nick.contains("'")) {
			return false;
		}	
		
		
		//jid不存在，才可以insert
		if (!rosterExists(jid))
		{
			return RosterDao.insertRoster(jid, nick, KFUtils.getDate(), relation);
		}
		else
		{
			return false;
		}
	}
	
	public boolean deleteRoster(String jid) {
		
		if (jid.contains("'")) {
			return false;
		}
		
		return RosterDao.deleteRoster(jid);
	}	
	
	
	private boolean rosterExists(String jid)
	{
		// A quoted jid reports false, meaning not present, but addRoster has already rejected such
		// jids.
		if (jid.contains("'")) {
			return false;
		}
			
		return RosterDao.hasRoster(jid);
	}
	
	
	/**
	* 从数据库获取该用户所有联系人(包括关系)列表
	* @return 联系人列表
	*/
	public ArrayList getAllRoster()
	{
		return RosterDao.getAllRoster();
	}
	
	
	//获取好友
	public ArrayList getFriends()
	{
		return RosterDao.getFriends();
	}

	//获取关注的人
	public ArrayList getFollowed()
	{
		return RosterDao.getFollowed();
	}

	//获取关注者 getFollowers
	public ArrayList getFollowers()
	{
		return RosterDao.getFollowers();
	}	

	//获取手机联系人 PhoneSIMContacts
	public ArrayList getPhoneSIMContacts()
	{
		return RosterDao.getPhoneSIMContacts();
	}	
}
