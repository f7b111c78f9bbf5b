/*
 * Reads and writes the signed-in user's XMPP vCard and other users' vCards over a Smack
 * connection: nickname, company, job and signature fields, plus the avatar image cached as a local
 * file. All state is static and shared by every caller. The connection and the user's own card are
 * filled only by the listener installed through registerListener, so that call must come first.
 * Until a connection arrives, the field getters show a toast and return a placeholder string, and
 * the setters do nothing useful.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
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
	 * Replaced only by the connection-change listener; every other method only reads it and checks
	 * isAuthenticated before use.
	 */
	static XMPPConnection connection;
	
	static VCard vCard;
	/**
	 * Reused and overwritten by each lookup of another user, so it only holds the most recently
	 * requested card.
	 */
	private static VCard otherVCard;
	
	private static XmppVCard instance;
	private static Context context;
	
	/**
	 * Stores the context in a static field, so one context serves every instance, including for
	 * setField broadcasts.
	 */
	private XmppVCard(Context ctx) {
		context = ctx;
	}
	
	public void registerListener(KFXmppManager xmppMgr) {
		// 连接变化时更新当前连接并加载自己的VCard
		xmppMgr.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			// Each new connection replaces the shared vCard; if loading fails, vCard is set to null
			// so that an unloaded card is never used.
			public void newConnection(XMPPConnection newConnection) {
				connection = newConnection;
				vCard = new VCard();
				try {
					vCard.load(newConnection);
				} catch (Exception e) {
					e.printStackTrace();
					vCard = null;
				}
			}
		});
	}
	
	/**
	 * Created lazily on the first call; the context passed on later calls is ignored.
	 */
	public static XmppVCard getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new XmppVCard(context);
		}
		
		return instance;
		
	}
	
	
	/**
	 * 获取用户头像，将其写入本地文件后返回文件路径。
	 * 未连接时返回""
	 * @return 本地图片文件路径
	 */
	public String getVCard() {	
		String avatarPath = "";

		if(connection != null && connection.isAuthenticated())
		{	
			// parseName takes the local part of the full JID, e.g. "alice@host/res" gives "alice",
			// which keys the cached avatar file.
			avatarPath = KFFileUtils.getAvatarWritePath(StringUtils.parseName(connection.getUser()));
			
			if(vCard!=null && vCard.getAvatar()!=null)
			{	
				byte[] avatar = vCard.getAvatar();	
				ByteArrayInputStream bais = new ByteArrayInputStream(avatar);
				byte[] buf = new byte[1024];
				File avatarFile = new File(avatarPath);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(avatarFile);
					int read = 0;
					// Copies in 1024-byte chunks, e.g. a 2500-byte avatar is written as 1024, 1024
					// and 452 bytes.
					while ((read = bais.read(buf)) != -1) 
					{
						fos.write(buf,0,read);
					}
					bais.close();
					fos.close();
					return avatarPath;
				} catch (Exception e) {
					e.printStackTrace();
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

		}

		// Reached when there is no avatar or the write failed; the path is still returned when
		// authenticated, so the file may not exist.
		return avatarPath;
	}
	
	/**
	 * 获取他人头像
	 * @param user 用户账号（非jid）
	 * @return 本地图片文件路径
	 */
	public String getOthersVCard(String user) {
		String avatarPath = KFFileUtils.getAvatarWritePath(user);
		File avatarFile = new File(avatarPath);
		
		// An existing cached file short-circuits the network, so an avatar is fetched once per
		// user and not refreshed while the file stays.
		if(avatarFile.exists())
		{
			return avatarPath;
		}
		
		if(connection != null && connection.isAuthenticated())
		{
			// Builds the JID by appending KFTools.DOMAIN to the bare account name.
			String jid = user + KFTools.DOMAIN;
			
			otherVCard = new VCard();
			try {
				// On failure the card stays empty, so the getAvatar check below falls to the log
				// branch.
				otherVCard.load(connection, jid);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			
			if(otherVCard.getAvatar()!=null)
			{	
				byte[] avatar = otherVCard.getAvatar();	
				ByteArrayInputStream bais = new ByteArrayInputStream(avatar);
				
				byte[] buf = new byte[1024];
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(avatarFile);
					int read = 0;
					while ((read = bais.read(buf)) != -1) 
					{
						fos.write(buf,0,read);
					}
					bais.close();
					fos.close();
					return avatarPath;
				} catch (Exception e) {
					e.printStackTrace();
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					// Removes a partly written file so the exists check above does not later
					// return a truncated image.
					avatarFile.delete();
				}
			}
			else
			{
				KFLog.d("avatarPath of " + user + " is null");
			}

		}

		return avatarPath;
	}
	
	/**
	 * 设置VCard头像
	 * @param avatarPath 本地头像path
	 */
	public void setAvatar(String avatarPath)
	{
		// Returns silently, with no toast or broadcast, unlike setField.
		if(connection == null || !connection.isAuthenticated())
			return;
		
		try {
			byte[] bytes = readFile(avatarPath);
			
			vCard.setAvatar(bytes);
			vCard.save(connection);
		} catch (Exception e2) {
			e2.printStackTrace();
			return;
		}
	}
	
	/**
	 * 获取昵称
	 * @return String
	 */
	public String getNickname()
	{
		return getField("NICKNAME");
	}
	
	/**
	 * 获取公司
	 * @return String
	 */
	public String getCompany()
	{
		return getField("COMPANY");
	}
	
	/**
	 * 获取职业
	 * @return String
	 */
	public String getJob()
	{
		return getField("JOB");
	}
	
	/**
	 * 获取签名
	 * @return String
	 */
	public String getSignature()
	{
		return getField("SIGNATURE");
	}
	
	public String getField(String field)
	{
		// Returned unchanged when the connection is missing or unauthenticated.
		String strNickname = "请检查网络";
		
		// vCard is null when loading the own card failed on the current connection.
		if(connection != null && connection.isAuthenticated() && vCard != null)
		{
			strNickname = vCard.getField(field);
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return strNickname;
	}
	
	/**
	 * 获取他人公司
	 * @param username 用户账号
	 * @return String
	 */
	public String getOtherCompany(String username)
	{
		return getOtherField("COMPANY", username);
	}
	
	/**
	 * 获取他人职业
	 * @param username 用户账号
	 * @return String
	 */
	public String getOtherJob(String username)
	{
		return getOtherField("JOB", username);
	}
	
	/**
	 * 获取他人签名
	 * @param username 用户账号
	 * @return String
	 */
	public String getOtherSignature(String username)
	{
		return getOtherField("SIGNATURE", username);
	}
	
	public String getOtherField(String field, String user)
	{
		String otherField = "请检查网络";

		if(connection != null && connection.isAuthenticated())	
		{
			String jid = user + KFTools.DOMAIN;
			otherVCard = new VCard();
			
			try {
				otherVCard.load(connection, jid);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// Read even when the load above failed, in which case the field comes from an empty
			// card.
			otherField = otherVCard.getField(field);
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
		}
		
		return otherField;
	}
	
	
	/**
	 * 设置昵称
	 * @param nickname String
	 */
	public void setNickname(String nickname)
	{
		setField("NICKNAME", nickname);
	}
	
	/**
	 * 设置公司
	 * @param company String
	 */
	public void setCompany(String company)
	{
		setField("COMPANY", company);
	}
	
	/**
	 * 设置职业
	 * @param job String
	 */
	public void setJob(String job)
	{
		setField("JOB", job);
	}
	
	/**
	 * 设置签名
	 * @param sig String
	 */
	public void setSignature(String sig)
	{
		setField("SIGNATURE", sig);
	}
	
	/**
	 * 设置VCard字段
	 * @param field String
	 * @param value 字段对应的值
	 */
	public void setField(String field, String value)
	{
		// Reported by the broadcast below in every case, including when no connection is
		// available.
		Boolean result = false;
		
		if(connection != null && connection.isAuthenticated() && vCard != null)
		{	
			vCard.setField(field, value);
			
			try {
				vCard.save(connection);
				result = true;
			} catch (Exception e2) {
				e2.printStackTrace();
				result = false;
			} 
		}
		else
		{
			KFMainService.displayToast("请检测连接", null, false);
			result = false;
		}
		
		//广播设置结果
		Intent it = new Intent("com.zaltetro.lib.action.im.SET_VCARD_FIELD_RESULT");
		it.putExtra("result", result);
		context.sendBroadcast(it);
	}
	
	
	/**
	 * 读取文件{@link File}为字节数组
	 * 
	 * @param fileName 文件路径
	 * @return 字节数组
	 * @throws IOException
	 */
	private static  byte[] readFile(String fileName) throws IOException {
		File file = new File(fileName); 
		BufferedInputStream in = null;
		try {
				in = new BufferedInputStream(new FileInputStream(file));
			    // The array is sized from the file length cast to int, and a single read must fill
			    // it completely or an IOException is thrown.
			    byte[] bytes = new byte[(int) file.length()];
			    if (in.read(bytes) != bytes.length)
			      throw new IOException("Entire file not read");
			    
			    return bytes;
			} 
		finally {
			  // Runs whether the read succeeded or threw, closing the stream once it was opened.
			  if (in != null)
				in.close();
			}
	}
	
	
	
	
}
