/*
 * Keeps the signed-in user's vCard and fetches other users' vCards over a shared Smack
 * XMPPConnection, with all state held in static fields. registerListener must be called so each
 * new connection is stored and the own vCard is loaded from it, and getInstance must run before
 * the static getters and setters because it creates the caches and stores the context. Own fields
 * are read lazily into selfVCardEntity, other users' vCards are cached per username, and avatar
 * bytes are written out to files. setField saves the own vCard and broadcasts whether the save
 * worked.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFVCardEntity;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class XmppVCard{  
	
	private static XmppVCard instance;
	
	/**
	 * Replaced by the listener on every new connection; every server call checks that it is
	 * authenticated first.
	 */
	static XMPPConnection connection;   	
	
	/**
	 * The own vCard as held in memory, which getters read and setters change before saving.
	 */
	static VCard selfVCard;

	/**
	 * True only after a load of the own vCard succeeded; while it is false, loadSelfVCard retries
	 * before any save.
	 */
	private static boolean selfVCardLoaded;

	/**
	 * Shared by every query for another user, so it holds only the most recent result.
	 */
	private static VCard queriedVCard;
	
	private static KFVCardEntity selfVCardEntity;	// SelfVcardcache
	
	/**
	 * Keys are bare usernames without the domain, and values are KFVCardEntity.
	 */
	private static Map otherVCardCache;				// OtherVCardCache

	private static Context context;					// sends setField's result

	/**
	 * Creating the single instance resets both caches and keeps the context.
	 */
	private XmppVCard(Context context){	
		XmppVCard.context = context;
		selfVCardEntity = new KFVCardEntity();
		otherVCardCache = new HashMap<String, KFVCardEntity>();
	}

    public void registerListener(KFXmppManager xmppManager) {    	
    	
        xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			
			public void newConnection(XMPPConnection connection) {
				
				XmppVCard.connection = connection;
				// A fresh card is made before loading, so a failed load leaves an empty card
				// rather than the old connection's, and the flag stays false so a later save
				// reloads first.
				selfVCard = new VCard();
				selfVCardLoaded = false;
				
				try {
				    selfVCard.load(XmppVCard.connection); // load own Vcard
				    selfVCardLoaded = true;
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
		});
   
    }
	
	/**
	 * The context is kept only from the first call; later arguments are ignored.
	 */
	public static XmppVCard getInstance(Context con) 
	{
		if (instance == null) 
		{
			instance = new XmppVCard(con);
		}
		return instance;
	}
	
	public static String getAvatarPath()
	{
		// Returns "" when not authenticated. Otherwise it returns the path even when the vCard has
		// no avatar, and in that case no file is written.
		String avatarPath = "";
		
		if (connection != null && connection.isAuthenticated())
		{
			// parseName keeps the local part of the full JID, so "alice@host/res" gives the path
			// for "alice".
			avatarPath = KFFileUtils.getAvatarWritePath(StringUtils.parseName(connection
					.getUser()));
			
			if (selfVCard != null && selfVCard.getAvatar() != null) {   
		        byte[] bytes = selfVCard.getAvatar();  
		        ByteArrayInputStream bais = new ByteArrayInputStream(bytes); 
		        
		        byte[] buffer=new byte[1024];
		        File file=new File(avatarPath);
		        
		        FileOutputStream out = null;
		        // Copies in 1024-byte chunks, so a 2500-byte avatar is written as 1024, 1024 and
		        // 452 bytes.
		        try {
		        	out = new FileOutputStream(file);  
		        	int len=0;
		        	while((len=bais.read(buffer))!=-1){
		        		out.write(buffer,0,len);
		        	}
		        	bais.close();
		        	out.close();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	// On failure only the file stream is closed here; the byte-array stream holds
		        	// no resource.
		        	closeQuietly(out);
		        }
		        
			}   
		}
        
		return avatarPath;
    }

	/**
	 * An existing file is returned without asking the server, so the avatar is fetched only once
	 * per file. Offline with no file, it still returns the path of a file that does not exist.
	 */
	public static String getOthersAvatarPath(String from)
	{
		String avatarPath = KFFileUtils.getAvatarWritePath(from);
		File file = new File(avatarPath);
		if(file.exists()){
			return avatarPath;
		}else if (connection != null && connection.isAuthenticated())
		{
			String XMPPAddress =from + KFTools.APP_AT_DOMAIN;
			queriedVCard = new VCard();
			
			// A failed load is only logged; the empty card then has no avatar, and the else branch
			// logs that.
			try {
				queriedVCard.load(connection, XMPPAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if(queriedVCard.getAvatar()!=null){
				byte[] bytes = queriedVCard.getAvatar();  
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes); 
		        byte[] buffer=new byte[1024];
		        
		        FileOutputStream out = null;
		        try {
		        	out = new FileOutputStream(file);  
					int len=0;
					while((len=bais.read(buffer))!=-1){
						out.write(buffer,0,len);
					}
					bais.close();
					out.close();
					} catch (Exception e) {
						e.printStackTrace();
						closeQuietly(out);
					}		
				}
			else
				KFLog.dd("avatarPath of "+from+" is null");
			}
		return avatarPath;
    }

	/**
	 * Reads the whole file before saving. Read and save errors are only logged, and unlike
	 * setField nothing is broadcast.
	 */
	public static void setAvatar(String avatarPath){
		if (connection != null && connection.isAuthenticated())
		{			
			try {				
				byte[] bytes = readFileBytes(avatarPath);	
				// Makes sure the card being changed came from the server, so the save does not
				// replace the other fields with an empty card.
				if (!loadSelfVCard())
					return;
				selfVCard.setAvatar(bytes);  
				selfVCard.save(connection);			
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * The first value read is cached in selfVCardEntity. setNickname clears the cached value, so
	 * the next read takes it from the own vCard. The offline placeholder is returned but not
	 * cached.
	 */
	public static String getNickname() 
	{
		if(selfVCardEntity.getNickname()==null) {
			if (connection == null || !connection.isAuthenticated())
				return getField("NICKNAME");
			selfVCardEntity.setNickname(getField("NICKNAME"));
		}
		
		return selfVCardEntity.getNickname();
    }
	
	/**
	 * The value is cached even when it is the offline placeholder. Only setNickname clears a
	 * cached field, so setCompany does not change what this returns. The same holds for the three
	 * getters below.
	 */
	public static String getCompany() 
	{
		if(selfVCardEntity.getCompany()==null)
			selfVCardEntity.setCompany(getField("COMPANY"));
		return selfVCardEntity.getCompany();
    }
	
	public static String getJob() 
	{
		if(selfVCardEntity.getJob()==null)
			selfVCardEntity.setJob(getField("JOB"));
		return selfVCardEntity.getJob();
    }
	
	public static String getSignature() 
	{
		if(selfVCardEntity.getSignature()==null)
			selfVCardEntity.setSignature(getField("SIGNATURE"));
		return selfVCardEntity.getSignature();
    }
	
	public static String getURLAvatar() 
	{
		if(selfVCardEntity.getUrlavatar()==null)
			selfVCardEntity.setUrlavatar(getField("URLAVATAR"));
		return selfVCardEntity.getUrlavatar();
    }
	
	/**
	 * Reads the in-memory card, not the server. When offline it shows a toast and returns
	 * placeholder text instead of null.
	 */
	public static String getField(String field) 
	{
		if (connection != null && connection.isAuthenticated())
		{		
			return selfVCard.getField(field);	
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return "请检查网络";
    }
	
	/**
	 * Builds a new entity from the in-memory card on each call, bypassing selfVCardEntity; returns
	 * null when offline.
	 */
	public static KFVCardEntity getVCard()
	{
		
		KFVCardEntity vcard = null;
		if (connection != null && connection.isAuthenticated())
		{		
			String nickname = selfVCard.getField("NICKNAME");
			String company = selfVCard.getField("COMPANY");
			String job = selfVCard.getField("JOB");
			String signature = selfVCard.getField("SIGNATURE");
			String urlavatar = selfVCard.getField("URLAVATAR");
			
			vcard = new KFVCardEntity(nickname, company, job, signature, urlavatar);
						
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return vcard;
	}
	
	/**
	 * The placeholder is returned only when getOtherVCard gives null, which means offline and not
	 * cached. After a failed load the field may be null.
	 */
	public static String getOtherNickname(String username) 
	{
		KFVCardEntity othervcard = getOtherVCard(username);
		if(othervcard != null)
			return othervcard.getNickname();
		else
			return "请检查网络";
    }
	
	public static String getOtherCompany(String username) 
	{
		KFVCardEntity othervcard = getOtherVCard(username);
		if(othervcard != null)
			return othervcard.getCompany();
		else
			return "请检查网络";
    }
	
	public static String getOtherJob(String username) 
	{
		KFVCardEntity othervcard = getOtherVCard(username);
		if(othervcard != null)
			return othervcard.getJob();
		else
			return "请检查网络";
    }
	
	public static String getOtherSignature(String username) 
	{
		KFVCardEntity othervcard = getOtherVCard(username);
		if(othervcard != null)
			return othervcard.getSignature();
		else
			return "请检查网络";
    }
	
	public static String getOtherURLAvatar(String username) 
	{
		KFVCardEntity othervcard = getOtherVCard(username);
		if(othervcard != null)
			return othervcard.getUrlavatar();
		else
			return "请检查网络";
    }
	
	/**
	 * Asks the server on every call without using the cache; after a failed load it reads the
	 * field of an empty card.
	 */
	public static String getOtherField(String field, String username) 
	{
		if (connection != null && connection.isAuthenticated())
		{	
			String XMPPAddress =username + KFTools.APP_AT_DOMAIN;	
			queriedVCard = new VCard();
			
			try {
				queriedVCard.load(connection, XMPPAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return queriedVCard.getField(field);	
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return "请检查网络";
    }
	
	/**
	 * A cache hit is returned even when offline, and entries are never removed. A failed load
	 * returns an entity of null fields without caching it.
	 */
	public static KFVCardEntity getOtherVCard(String username)
	{		
		KFVCardEntity vcard = null;
		boolean loaded = true;
		KFVCardEntity othervcard = (KFVCardEntity)otherVCardCache.get(username);
		if (othervcard != null) {
			return othervcard;
		}
		
		if (connection != null && connection.isAuthenticated())
		{		
			String XMPPAddress =username + KFTools.APP_AT_DOMAIN;	
			queriedVCard = new VCard();
			
			try {
				queriedVCard.load(connection, XMPPAddress);
			} catch (Exception e) {
				e.printStackTrace();
				loaded = false;
			}
			String nickname = queriedVCard.getField("NICKNAME");
			String company = queriedVCard.getField("COMPANY");
			String job = queriedVCard.getField("JOB");
			String signature = queriedVCard.getField("SIGNATURE");
			String urlavatar = queriedVCard.getField("URLAVATAR");
			
			vcard = new KFVCardEntity(nickname, company, job, signature, urlavatar);
			if (loaded)
				otherVCardCache.put(username, vcard);
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return vcard;
	}
	
	/**
	 * The cached nickname is cleared before saving, even when offline or when the save fails, so
	 * the next getNickname rereads the card.
	 */
	public static void setNickname(String nickname)
	{
		selfVCardEntity.setNickname(null);
		setField("NICKNAME", nickname);			
	}
	
	public static void setCompany(String company)
	{
		setField("COMPANY", company);			
	}
	
	public static void setJob(String job)
	{
		setField("JOB", job);			
	}
	
	public static void setSignature(String signature)
	{
		setField("SIGNATURE", signature);			
	}
	
	public static void setURLAvatar(String urlavatar)
	{
		setField("URLAVATAR", urlavatar);			
	}

	/**
	 * Broadcasts false when offline, and true or false for the save result. It returns early with
	 * no broadcast only when the own vCard cannot be loaded.
	 */
	public static void setField(String tagString, String value) 
	{
		Boolean mIsSubmissionSuccessful = false;
		
		if (connection != null && connection.isAuthenticated())
		{		
			if (!loadSelfVCard())
				return;
			VCard vCard = selfVCard;
			
			// The in-memory card is changed before saving, so the new value stays in memory and
			// getField returns it even if the save fails.
			vCard.setField(tagString, value);
			
			try {
				vCard.save(connection);
				mIsSubmissionSuccessful = true;
			} catch (Exception e) {
				e.printStackTrace();
				mIsSubmissionSuccessful = false;
			}
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		//广播设置结果
		Intent it = new Intent("com.zaltetro.lib.action.im.SET_VCARD_FIELD_RESULT");
		it.putExtra("result", mIsSubmissionSuccessful);
		context.sendBroadcast(it);
    }
	
	/**
	 * Loads into a new card and swaps it in only on success, so a failure leaves selfVCard as it
	 * was.
	 */
	private static boolean loadSelfVCard() {
		if (!selfVCardLoaded) {
			try {
				VCard vCard = new VCard();
				vCard.load(connection);
				selfVCard = vCard;
				selfVCardLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return selfVCardLoaded;
	}

	private static void closeQuietly(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Allocates the file's length and needs one read to fill it, or else throws. An empty file
	 * gives an empty array, and a missing file throws from FileInputStream.
	 */
	private static byte[] readFileBytes(String fileName) throws IOException {   
        File f = new File(fileName);   
        BufferedInputStream reader = null;
        try {   
            reader = new BufferedInputStream(new FileInputStream(f));   
            byte[] bb = new byte[(int) f.length()];   
            if (reader.read(bb) != bb.length) {   
                throw new IOException("Entire file not read");   
            }   
            return bb;   
        } finally {   
            if (reader != null) {   
                reader.close();   
            }   
        }   
    }   
}
