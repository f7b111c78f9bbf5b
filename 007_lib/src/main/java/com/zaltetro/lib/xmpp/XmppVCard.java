/*
 * Keeps the signed-in user's vCard and looks up other users' vCards over an XMPP connection. It
 * saves avatar bytes to local files and reads or writes a few named text fields. The
 * registerListener callback sets the shared static connection, ownVCard and ownVCardLoaded on each
 * new connection. Every public method checks that the connection is authenticated before it
 * touches a card. Own-card writes change ownVCard in memory and then go through saveOwnVCard,
 * which refuses to save unless the load on the current connection succeeded.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFSLog;
import com.zaltetro.lib.utils.KFTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class XmppVCard {	
    /**
     * Created on the first getInstance call and returned by every later call; the context passed
     * to later calls is ignored.
     */
    private static XmppVCard instance = null;    
	private static Context context;
	
	/**
	 * Replaced with a new card on every new connection, so values read from it come from that
	 * connection's load.
	 */
	static VCard ownVCard;
	/**
	 * Volatile because the connection callback writes it and setter calls read it, possibly on
	 * other threads; true only after a successful load on the current connection.
	 */
	private static volatile boolean ownVCardLoaded;
	/**
	 * Shared scratch card that each lookup of another user replaces with a new one.
	 */
	private static VCard otherVCard;
	static XMPPConnection connection;
	    
    private XmppVCard(Context context){
        XmppVCard.context = context;        
    }
    
	/**
	 * A load failure is only printed. ownVCard then stays a freshly constructed VCard, and later
	 * saves are refused.
	 */
	public void registerListener(KFXmppManager xmppManager){
		xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			public void newConnection(XMPPConnection xmppConnection) {
				connection = xmppConnection;
				// The flag is cleared before ownVCard is replaced, so a save that runs during the
				// reload is refused rather than sending the empty card.
				ownVCardLoaded = false;
				ownVCard = new VCard();
				try {
					ownVCard.load(xmppConnection);
					ownVCardLoaded = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static XmppVCard getInstance(Context context){
		if(instance==null){	        	
        	instance = new XmppVCard(context);
        }
	    		
	    return instance;
	}
	
	/**
	 * Returns "" when not authenticated. Otherwise it returns the avatar path for the local part
	 * of the user's JID (for "alice@host/res" this is the path for "alice"), whether or not an
	 * avatar was written.
	 */
	public static String getVCard(){
		String vcardPath = "";
				
        if (connection != null && connection.isAuthenticated())
        {
        	String username = StringUtils.parseName(connection.getUser());
        	vcardPath = KFFileUtils.getAvatarWritePath(username);
        	        	        	
            if (ownVCard != null && ownVCard.getAvatar() != null)
            {
                byte[] bAvatar = ownVCard.getAvatar();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                		bAvatar);
                
                // The avatar is copied in 1024-byte chunks; a 2500-byte avatar takes writes of
                // 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                
                File file = new File(vcardPath);
                              
                FileOutputStream outputStream = null;
                try {  
                    outputStream = new FileOutputStream(file);  
                    while(true) {  
                    	int length = inputStream.read(buffer);  
                        if(length == -1) {  
                            break;  
                        }                        
                        outputStream.write(buffer, 0, length);  
                    }  
                    inputStream.close();  
                    outputStream.close(); 
                }  
                catch (Exception e) {  
                    e.printStackTrace();  
                }  
                finally {
                    // The finally block closes the stream even when the write loop throws before
                    // the close inside the try is reached.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        
        return vcardPath;
	}
	
	
	/**
	 * A file already on disk counts as a cache hit and is returned with no network call. The path
	 * is returned even when nothing could be written, so callers must check that the file exists.
	 */
	public static String getOthersVCard(String kfid){
		String vcardPath = KFFileUtils.getAvatarWritePath(kfid);
		
		File vcardFile = new File(vcardPath);
		if (vcardFile.exists()) {
			return vcardPath;
		}
		
        if (connection != null && connection.isAuthenticated())
        {        	            	
        	String jidString = kfid + KFTools.DOMAIN;
        	        	
            otherVCard = new VCard();
            try {
                // If the load fails, the card stays empty, getAvatar returns null and the else
                // branch logs it.
                otherVCard.load(connection, jidString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (otherVCard.getAvatar() != null)
            {
                byte[] bAvatar = otherVCard.getAvatar();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                		bAvatar);
                
                byte[] buffer = new byte[1024];

                FileOutputStream outputStream = null;
                try {  
                    outputStream = new FileOutputStream(vcardFile);  
                    while(true) {  
                    	int length = inputStream.read(buffer);  
                        if(length == -1) {  
                            break;  
                        }                        
                        outputStream.write(buffer, 0, length);  
                    }  
                    inputStream.close();  
                    outputStream.close(); 
                }  
                catch (Exception e) {  
                    e.printStackTrace();  
                    // A partly written file is deleted, so the next call fetches the avatar again
                    // instead of returning a truncated cached file.
                    vcardFile.delete();
                }  
                finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
            	KFSLog.d("avatarPath of " + kfid + " is null");
            }
        }
        
        return vcardPath;
	}
	
	/**
	 * The whole file becomes the new avatar. Any failure is only printed, including the refusal
	 * from saveOwnVCard, and in that case ownVCard keeps the new avatar in memory.
	 */
	public static void setAvatar(String vcardPath)
	{
        if (connection != null && connection.isAuthenticated())
        {
            try
            {
                byte[] bytes = readFile(vcardPath);
                ownVCard.setAvatar(bytes);
                saveOwnVCard();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
	}
	
	public static String getCompany(){
		return getField("company");
	}
	
	public static String getJob(){
		return getField("job");
	}
	
	public static String getSignature(){
		return getField("signature");
	}
	
	/**
	 * Reads the cached ownVCard without reloading it. When not authenticated, it shows a toast and
	 * returns a fixed placeholder message instead of a field value.
	 */
	public static String getField(String field){
		String fieldValue = "请检查网络";
		
		if (connection != null && connection.isAuthenticated()){
			fieldValue = ownVCard.getField(field);
		}
		else{
			KFMainService.displayToast("请检测连接", null, false);
		}
			
		return fieldValue;
	}
	
	public static String getOtherCompany(String kfid){
		return getOtherField("company", kfid);
	}
	
	public static String getOtherJob(String kfid){
		return getOtherField("job", kfid);
	}
	
	public static String getOtherSignature(String kfid){
		return getOtherField("signature", kfid);
	}
	
	/**
	 * Loads the other user's card from the server on every call, with no caching. If the load
	 * fails, getField runs on the empty card.
	 */
	public static String getOtherField(String field, String kfid){
		String fieldValue = "请检查网络";
		
		if (connection != null && connection.isAuthenticated()){
			// This lookup appends a literal domain to kfid, unlike getOthersVCard, which uses
			// KFTools.DOMAIN.
			String jidString = kfid + "@service.example";
	    	
	        otherVCard = new VCard();
	        try {
	            otherVCard.load(connection, jidString);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        fieldValue = otherVCard.getField(field);
		}
		else{
			KFMainService.displayToast("请检测连接", null, false); 
		}
			
		return fieldValue;
	}
	
	public static void setCompany(String value){
		if (connection != null && connection.isAuthenticated()){
			ownVCard.setField("company", value);
			// The connection was already checked, so getJob and getSignature return the current
			// values from ownVCard, and those values are written back unchanged next to the new
			// company.
			ownVCard.setField("job", getJob());
			ownVCard.setField("signature", getSignature());
			
			try {
				saveOwnVCard();
			} catch (Exception e) {  
	            e.printStackTrace();  
	        }  
		}
		else{
			KFMainService.displayToast("请检测连接", null, false); 
		}
	}
	
	public static void setJob(String value){
		if (connection != null && connection.isAuthenticated()){
			ownVCard.setField("company", getCompany());
			ownVCard.setField("job", value);
			ownVCard.setField("signature", getSignature());
			
			try {
				saveOwnVCard();
			} catch (Exception e) {  
	            e.printStackTrace();  
	        }  
		}
		else{
			KFMainService.displayToast("请检测连接", null, false);  
		}
	}
	
	public static void setSignature(String value){
		if (connection != null && connection.isAuthenticated()){
			ownVCard.setField("company", getCompany());
			ownVCard.setField("job", getJob());
			ownVCard.setField("signature", value);
			
			try {
				saveOwnVCard();
			} catch (Exception e) {  
	            e.printStackTrace();  
	        }  
		}
		else{
			KFMainService.displayToast("请检测连接", null, false); 
		}
	}
	
	
	/**
	 * Changes only the named field before saving, unlike the three setters above.
	 */
	public static void setField(String field, String value){
		if (connection != null && connection.isAuthenticated()){
			ownVCard.setField(field, value);
			
			try {
				saveOwnVCard();
			} catch (Exception e) {  
	            e.printStackTrace();  
	        }  
		}
		else{
			KFMainService.displayToast("请检测连接", null, false); 
		}
	}
	
    /**
     * Saves ownVCard only when it was loaded from the server on the current connection.
     */
    private static void saveOwnVCard() throws Exception {
        // Keeps an empty card, left behind by a failed load, from overwriting the server copy.
        if (!ownVCardLoaded) {
            throw new IllegalStateException("own vCard not loaded");
        }
        ownVCard.save(connection);
    }

    private static byte[] readFile(String file) throws IOException {
        File f = new File(file);
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            // The buffer is sized from the file length, and one read call must fill it or an
            // IOException is thrown. An empty file gives a zero-length array, and the zero-byte
            // read matches it.
            byte[] data = new byte[(int) f.length()];
            int read = bis.read(data);
            if (read != data.length)
                throw new IOException("Entire file not read");
            return data;
        } finally {
            if (bis != null)
                bis.close();
        }
    }
	
}
