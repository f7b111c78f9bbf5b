/*
 * Shared entry point for message storage. The first getMessageHelper call builds the instance, and
 * its constructor creates a KFMessageDatabase so the settings read by that class's static methods
 * are in place. addMessage sorts content into image, voice or text by its prefix or suffix, gives
 * it a new id from KFUtils.getMessageId and inserts it. The other methods hand their arguments
 * straight to KFMessageDatabase. The static methods here do not create that object themselves, so
 * getMessageHelper has to run first.
 */
package com.zaltetro.lib.db;

import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;

public class KFMessageHelper {
	/**
	 * Created on the first getMessageHelper call; the Context of that first call is kept, and
	 * later Contexts are ignored.
	 */
	private static KFMessageHelper messageHelper = null;
	
	private KFMessageHelper(Context ctx)
	{
		// The object is dropped; the call is made for its constructor, which sets the static
		// settings in KFMessageDatabase.
		new KFMessageDatabase(ctx);
	}
	
	public static KFMessageHelper getMessageHelper(Context ctx)
	{
		if (null == messageHelper)
		{
			messageHelper = new KFMessageHelper(ctx);
		}
		
		return messageHelper;
	}
	
	
	// the simple API of the older listeners (PresencePacketListener): a row of message4 with the
	// name as its workgroup and msg as its content
	public boolean containsMessage(String msg) {
		// Matches the exact content text across every user and workgroup in message4; true when at
		// least one row has it.
		Cursor cur = KFDatabase.databaseRO.query("message4", new String[] {"_id"},
				"content = ?", new String[] {String.valueOf(msg)}, null, null, null);
		boolean found = cur.getCount() > 0;
		cur.close();
		return found;
	}

	public String addMessage(String name, String msg, int issend) {
		// Session and agent are left empty, and the row is unread with sendstatus 2, the value
		// getMessageSendstatusWith reports for an unknown msgid. Content is still classified, so
		// text ending in ".wav" becomes a voice row with voicelength "".
		return addMessage("", name, "", msg, issend, 0, 2, "");
	}

	/*************************************************************************
	 * 消息处理
	 * 按消息内容类型添加到消息表里面
	 *************************************************************************/
	public String addMessage(String sessionid, String workgroupname, String agentname, String content, int issend, int isread, int sendstatus, String voicelength){
		
		//图像消息 判断规则：消息以"<img"开头，或是以.jpg, .jpeg, .png, .bmp, .gif结尾
		if (content.startsWith("<img") 
				|| content.endsWith(".jpg")
				|| content.endsWith(".jpeg")
				|| content.endsWith(".png")
				|| content.endsWith(".bmp")
				|| content.endsWith(".gif")) {
			// endsWith is case-sensitive, so "photo.JPG" is not taken as an image and falls
			// through to text.
			return addImageMsg(sessionid, workgroupname, agentname, content, issend, isread, sendstatus);
		}
		//语音消息 判断规则：消息以.amr, .wav结尾
		else if (content.endsWith(".amr") 
				|| content.endsWith(".wav")){
			
			// Image tests run first, so content such as "<img a.amr" is stored as an image, not a
			// voice message.
			return addVoiceMsg(sessionid, workgroupname, agentname, content, voicelength, issend, isread, sendstatus);
		}
		//文本消息
		else{
			return addTextMsg(sessionid, workgroupname, agentname, content, issend, isread, sendstatus);
		}
	}
	
	//添加文本消息
    private static String addTextMsg(String sessionid, String workgroupname, String agentname, String content, int issend, int isread, int sendstatus){

    	// Each insert gets a fresh id; the caller receives this id and later passes it to
    	// updateMessageSendstatus or markMessageAsRead.
    	String msgid = KFUtils.getMessageId();
    	String ret =  KFMessageDatabase.insertTextMessage(msgid, sessionid, workgroupname, agentname, content, issend, isread, sendstatus);
    	
    	return ret;
    }
    
    //添加图像消息
    private static String addImageMsg(String sessionid, String workgroupname, String agentname, String content, int issend, int isread, int sendstatus){
    	
    	String msgid = KFUtils.getMessageId();
    	String ret = KFMessageDatabase.insertImageMessage(msgid, sessionid, workgroupname, agentname, content, issend, isread, sendstatus);
    	
    	return ret;
    }

    //添加语音消息
    private static String addVoiceMsg(String sessionid, String workgroupname, String agentname, String content, String voicelength, int issend, int isread, int sendstatus){
    	
    	String msgid = KFUtils.getMessageId();
    	String ret = KFMessageDatabase.insertVoiceMessage(msgid, sessionid, workgroupname, agentname, content, voicelength, issend, isread, sendstatus);
    	
    	return ret;
    }
    
    /*************************************************************************
	 * 消息存取
	 *************************************************************************/
    
    /**
     * 获得指定工作组下一定数目的消息记录
     * @param workgroup 工作组
     * @param fromIndex
     * @param step
     * @return
     */
    public static ArrayList<KFChatEntity> getMessages(String workgroup, int fromIndex, int step){
    	// fromIndex counts rows back from the newest, as the limit built in
    	// getMessagesWithWorkgroup shows.
    	return KFMessageDatabase.getMessagesWithWorkgroup(workgroup, fromIndex, step);
    }
    
    /**
     * 标记消息状态
     * @param msgid 消息ID
     * @param sendstatus
     * @return
     */
    public static boolean updateMessageSendstatus(String msgid, int sendstatus){
    	return KFMessageDatabase.updateMessageSendstatus(msgid, sendstatus);
    }
    
    /**
     * 删除一条消息 id
     * @param id 消息ID
     * @return
     */
    public static boolean deleteMessageById(int id){
    	return KFMessageDatabase.deleteMessageWithId(id);
    }
    
    /**
     * 删除一条消息 msgid
     * @param msgid 消息ID
     * @return
     */
    public static boolean deleteMessageByMsgId(String msgid){
    	return KFMessageDatabase.deleteMessageWithMsgId(msgid);
    }

    /**
     * 清空指定工作组的消息记录
     * @param workgroup
     * @return
     */
    public boolean clearAllMessagesWithWorkgroup(String workgroup){
    	return KFMessageDatabase.clearAllMessagesWithWorkgroup(workgroup);
    }
    
    /**
     * 获得某工作组下未读消息数目
     * @param workgroup
     * @return
     */
    public int getUnreadMsgCount(String workgroup){
    	return KFMessageDatabase.getUnreadMessageCount(workgroup);
    }
    
    /**
     * 标记指定工作组全部消息为已读
     * @param workgroup
     * @return
     */
    public boolean markAllAsRead(String workgroup){
    	return KFMessageDatabase.markAllAsRead(workgroup);
    }
    
    /**
     * 标记一条消息为已读
     * @param msgid
     * @return
     */
    public static boolean markMessageAsRead(String msgid){
    	return KFMessageDatabase.markMessageAsRead(msgid);
    }
    
    /**
     * 获得某一条指定消息id的发送状态
     * @param msgpacketid
     * @return
     */
    public static int getMessageSendstatusWith(String msgpacketid){
    	// Returns 2 when no row has this msgid.
    	return KFMessageDatabase.getMessageSendstatusWith(msgpacketid);
    }
}
