/*
 * Static read and write operations on the message4 table. The three public inserts differ only in
 * the type code and voice length they pass to one private path. That path also stamps the current
 * username, the agent's nickname and avatar from settings, and the date. Queries, updates and
 * deletes select rows by msgid, by _id, or by the current username plus a workgroup name. Methods
 * that filter or stamp by user read the static m_settings, which only the constructor sets, so a
 * KFMessageDatabase must be constructed before they run.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.Collections;

public class KFMessageDatabase extends KFDatabase{
    /**
     * Shared by all static methods; each constructor call replaces it, so the settings from the
     * most recently passed Context are the ones used.
     */
    private static KFSettingsManager m_settings;
        
    KFMessageDatabase(Context ctx) {
    	super(ctx);
    	
    	m_settings = KFSettingsManager.getSettingsManager(ctx);
    }
        
    /**
     * 插入文本消息
     * @param msgid
     * @param sessionid
     * @param workgroupname
     * @param agentname
     * @param content
     * @param issend
     * @param isread
     * @param sendstatus
     * @return
     */
    public static String insertTextMessage(String msgid, String sessionid, String workgroupname, String agentname, String content, int issend, int isread, int sendstatus){
    	// Text rows store type "0" and voicelength "0"; image rows use "1" and voice rows "2" with
    	// the caller's length, and readers get these codes unchanged through KFChatEntity.setType.
    	return insertMessage(msgid, sessionid, workgroupname, agentname, content, "0", "0", issend, isread, sendstatus);
    }
    
    /**
     * 插入图像消息
     * @param msgid
     * @param sessionid
     * @param workgroupname
     * @param agentname
     * @param content
     * @param issend
     * @param isread
     * @param sendstatus
     * @return
     */
    public static String insertImageMessage(String msgid, String sessionid, String workgroupname, String agentname, String content, int issend, int isread, int sendstatus){
    	return insertMessage(msgid, sessionid, workgroupname, agentname, content, "1", "0", issend, isread, sendstatus);
    }
    
    /**
     * 插入语音消息
     * @param msgid
     * @param sessionid
     * @param workgroupname
     * @param agentname
     * @param content
     * @param voicelength 语音文件时长
     * @param issend
     * @param isread
     * @param sendstatus
     * @return
     */
    public static String insertVoiceMessage(String msgid, String sessionid, String workgroupname, String agentname, String content, String voicelength, int issend, int isread, int sendstatus){
    	return insertMessage(msgid, sessionid, workgroupname, agentname, content, "2", voicelength, issend, isread, sendstatus);
    }
    
    /**
     * 更新消息发送状态
     * @param msgid
     * @param sendstatus
     * @return
     */
    public static boolean updateMessageSendstatus(String msgid, int sendstatus){
    	
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("sendstatus", sendstatus);
    	// update returns the number of matched rows, so true means at least one row had this
    	// msgid, and several may change. String.valueOf turns a null msgid into the text "null",
    	// so only rows holding that text would match.
    	long ret = database.update("message4", contentValues, "msgid = ?", new String[] {String.valueOf(msgid)});
    	
    	if (ret > 0){
    		return true;
    	}
    	else{
    		return false;
    	}
    	
    }
    
    /**
     * 删除一条消息 id
     * @param id
     * @return
     */
    public static boolean deleteMessageWithId(int id){
    	// The int is joined into the clause directly; true only when exactly one row was removed,
    	// so no match gives false.
    	int ret = database.delete("message4", "_id = " + id, null);
    	if (ret == 1){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * 删除一条消息 msgid
     * @param msgid
     * @return
     */
    public static boolean deleteMessageWithMsgId(String msgid){
    	// Every row with this msgid is deleted, but true comes back only for exactly one; if two
    	// rows shared the msgid, both are gone and the result is false.
    	int ret = database.delete("message4", "msgid = ?", new String[] {String.valueOf(msgid)});
    	if (ret == 1){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * 清空某工作组下的消息记录
     * @param workgroup
     * @return
     */
    public static boolean clearAllMessagesWithWorkgroup(String workgroup){
    	// Only rows of the current username are removed; false when none matched, e.g. for a
    	// workgroup that is already empty.
    	int ret = database.delete("message4", "username = ? and workgroupname = ?",
    			new String[] {String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)});
    	if (ret > 0){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * 获得指定工作组未读消息的数目
     * @param workgroup
     * @return
     */
    public static int getUnreadMessageCount(String workgroup){
    	// Only _id is fetched because just the row count is needed; rows whose isread holds any
    	// value other than 0 are not counted.
    	Cursor cur = databaseRO.query("message4", new String[] {"_id"}, 
    			"username = ? and workgroupname = ? and isread = 0",
    			new String[] {String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)},
    			null, null, null);

    	int recordCount = cur.getCount();
    	
    	cur.close();
    	
    	return recordCount;
    }
    
    /**
     * 获得指定消息的发送状态
     * @param msgid
     * @return
     */
    public static int getMessageSendstatusWith(String msgid){
    	Cursor cur = databaseRO.query("message4", new String[] {"sendstatus"}, 
    			"msgid = ?", 
    			new String[] {String.valueOf(msgid)}, null, null, null);

    	// 查不到该消息时返回的默认状态
    	int sendstatus = 2;
    	
    	if (cur.moveToFirst()){
    		// When several rows share the msgid, the status comes from the first row the cursor
    		// returns.
    		sendstatus = cur.getInt(cur.getColumnIndex("sendstatus"));
    	}
    	
    	cur.close();
    	
    	return sendstatus;
    }
    
    /**
     * 标记全部消息为已读
     * @param workgroup
     * @return
     */
    public static boolean markAllAsRead(String workgroup){
    	
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("isread", 1);
    	// Filters by the current username and workgroupname, so only this user's rows are marked
    	// read.
    	long ret = database.update("message4", contentValues, "username = ? and workgroupname = ?",
    			new String[] {String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)});
    	
    	// update returns a row count, not -1, so this is true even when no row matched, unlike
    	// markMessageAsRead, which needs at least one.
    	if (ret != -1){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * 标记一条消息为已读
     * @param msgid
     * @return
     */
    public static boolean markMessageAsRead(String msgid){
    	ContentValues contentValues = new ContentValues();
    	contentValues.put("isread", 1);
    	long ret = database.update("message4", contentValues, "msgid = ?", new String[] {String.valueOf(msgid)});
    	// True only if at least one row carried this msgid; a null msgid is sent as the text
    	// "null".
    	if (ret > 0){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * 获得指定工作组下的消息记录
     * @param workgroup 工作组
     * @param fromIndex
     * @param step
     * @return
     */
    public static ArrayList<KFChatEntity> getMessagesWithWorkgroup(String workgroup, int fromIndex, int step) {
    	ArrayList<KFChatEntity> list = new ArrayList<KFChatEntity>();
    	
    	String orderBy = "_id desc";
    	// SQLite reads this as "offset,count": with fromIndex 20 and step 10 the limit is "20,10",
    	// which, after ordering by _id desc, skips this user's and workgroup's 20 newest rows and
    	// returns the next 10.
    	String limit = fromIndex + "," + step;
    	
    	Cursor cur = databaseRO.query("message4", new String[] {
    			"_id", 
    			"msgid", 
    			"sessionid", 
    			"username", 
    			"workgroupname", 
    			"agentname", 
    			"agentnickname", 
    			"agentavatar", 
    			"content", 
    			"type", 
    			"voicelength", 
    			"issend", 
    			"isread", 
    			"timestamp",
    			"sendstatus"},
    			"username = ? and workgroupname = ?",
    			new String[] {String.valueOf(m_settings.getUsername()), String.valueOf(workgroup)},
    			null, null, orderBy, limit);

    	// Column indices 0 to 14 below follow the projection order above, so adding or moving a
    	// column means changing both lists together. An empty result gives recordCount 0 and the
    	// loop never reads the cursor.
    	int recordCount = cur.getCount();
    	
    	cur.moveToFirst();
    	
    	for(int i = 0; i < recordCount; i++){
    		KFChatEntity entity = new KFChatEntity();
    		
    		int id = cur.getInt(0);
    		String msgid = cur.getString(1);
    		String sessionid = cur.getString(2);
    		String username = cur.getString(3);
    		String workgroupname = cur.getString(4);
    		String agentname = cur.getString(5);
    		String agentnickname = cur.getString(6);
    		String agentavatar = cur.getString(7);
    		String content = cur.getString(8);
    		String type = cur.getString(9);
    		String voicelength = cur.getString(10);
    		int issend = cur.getInt(11);
    		int isread = cur.getInt(12);
    		String timestamp = cur.getString(13);
    		int sendstatus = cur.getInt(14);
    		
    		entity.setId(id);
    		entity.setMsgid(msgid);
    		entity.setSessionid(sessionid);
    		entity.setUsername(username);
    		entity.setWorkgroupname(workgroupname);
    		entity.setAgentname(agentname);
    		entity.setAgentnickname(agentnickname);
    		entity.setAgentavatar(agentavatar);
    		entity.setContent(content);
    		entity.setType(type);
    		entity.setVoicelength(voicelength);
    		entity.setIssend(issend);
    		entity.setIsread(isread);
    		entity.setTimestamp(timestamp);
    		entity.setSendstatus(sendstatus);
    		
    		list.add(entity);
    		
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	
    	// The query picks which rows form the page; this sort then reorders them by KFChatEntity's
    	// compareTo, which sets the order callers see.
    	Collections.sort(list);
    	
    	return list;
    }
    
    /**********************************************************
     * private methods
     **********************************************************/
    
    /**
     * 添加消息
     * @param content
     * @param type
     * @param voicelength 语音文件的时长
     * @return 消息的ID
     */
    private static String insertMessage(String msgid, String sessionid, String workgroupname, String agentname, String content, String type, String voicelength, int issend, int isread, int sendstatus) {        
        ContentValues messageContentValues = composeContentValues(msgid, sessionid, workgroupname, agentname, content, type, voicelength, issend, isread, sendstatus);
        // The row id from insert is not used, so the caller gets back the msgid it passed in
        // whether or not a row was added.
        database.insert("message4", null, messageContentValues);
       
        return msgid;
    }

    private static ContentValues composeContentValues(String msgid, String sessionid, String workgroupname, String agentname, 
    		String content, String type, String voicelength, int issend, int isread, int sendstatus) {
        ContentValues contentValues = new ContentValues();
        
        contentValues.put("msgid", msgid);
        contentValues.put("sessionid", sessionid);
        // Username, agent nickname and avatar are copied from settings at insert time, so later
        // settings changes leave stored rows as they were; this username is what the per-user
        // queries match.
        contentValues.put("username", m_settings.getUsername());
        contentValues.put("workgroupname", workgroupname);
        contentValues.put("agentname", agentname);
        contentValues.put("agentnickname", m_settings.getAgentnickname(agentname));
        contentValues.put("agentavatar", m_settings.getAgentavatar(agentname));
        contentValues.put("content", content);
        contentValues.put("type", type);
        contentValues.put("voicelength", voicelength);
        contentValues.put("issend", issend);
        contentValues.put("isread", isread);
        // timestamp is whatever string KFUtils.getDate returns when the row is built; paging and
        // ordering use _id, not this column.
        contentValues.put("timestamp", KFUtils.getDate());
        contentValues.put("sendstatus", sendstatus);
        
        return contentValues;
    }
}
