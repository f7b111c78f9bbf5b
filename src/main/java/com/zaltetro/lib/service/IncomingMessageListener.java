/*
 * Stores and announces messages arriving on chats the other side opened. A body that is an http
 * link to an audio or image file is downloaded to the root of external storage and recorded
 * through MessageManager, and any other body is recorded as text. Either way a notification is
 * posted through the facade's service, with a tap intent from createChatIntent. The listener
 * reaches the service and facade only through the FacadeChatListener it was built with.
 */
package com.zaltetro.lib.service;

import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaltetro.lib.MessageManager;
import com.zaltetro.lib.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

class IncomingMessageListener implements MessageListener{
	final FacadeChatListener chatListener;
	
	IncomingMessageListener(FacadeChatListener chatListener) {
		this.chatListener = chatListener;
	}
	
	@Override
	public void processMessage(Chat chat, Message msg) {
		//处理新消息
		
		if (msg.getBody() == null) {
			// Bodyless messages are dropped here, since the trim() below would fail on null.
			return;
		}
		Log.d(XmppFacade.TAG, msg.getBody());
		
		String account_name = msg.getFrom();
		String name = StringUtils.parseName(account_name);
		
		// parseName keeps the part before '@', so a sender address with no local part is ignored.
		if (name.length() > 0) {
			
			//处理消息时：如果消息是语音或图片文件的url，则下载该文件；否则作为文字消息
        	String url_temp = msg.getBody().trim();
        	
        	// The test is case-sensitive: a body ending in ".JPG" is stored as text, while an
        	// "https" link passes the prefix check.
        	if (url_temp.startsWith("http") && (url_temp.endsWith(".amr") || url_temp.endsWith(".jpg")
					|| url_temp.endsWith(".jpeg") || url_temp.endsWith(".png")
					|| url_temp.endsWith(".bmp") || url_temp.endsWith(".gif"))){
        				
        		Log.d(XmppFacade.TAG, msg.getBody() + " 语音 or 图片");
        						
        		String imgUrlString = url_temp;
        		// The last path segment names the file, so a link ending in "/media/a1.amr" is
        		// saved as a1.amr directly under external storage.
        		String tempArray[] = imgUrlString.split("/");
        		String downloadFile = Environment.getExternalStorageDirectory()+"/"+tempArray[(tempArray.length -1)];
        		String filename = tempArray[(tempArray.length -1)];
        		Log.d(XmppFacade.TAG, "filename: "+downloadFile);
        						
        		OutputStream os = null;
        		InputStream in = null;
        		HttpURLConnection conn = null;
        		// Set only after every byte is copied and flushed; the finally block uses it to
        		// decide whether to save and notify.
        		boolean downloaded = false;
        		// 下载文件
        		try {
        			// 创建连接
        			conn = (HttpURLConnection) new URL(imgUrlString).openConnection();
        			File file = new File(downloadFile);  
        			in = conn.getInputStream();
        			// Files are kept by name alone, so a later download with the same name
        			// replaces the earlier file.
        			if (file.exists()) {
        				file.delete();
        			}
        			file.createNewFile();
        			os = new FileOutputStream(file);
        			byte[] buf = new byte[4096];
        			int len;
        			while ((len = in.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
        			os.flush();
        			downloaded = true;
        		} catch (MalformedURLException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		} finally {
        			// Saving and notifying run inside finally, after the streams are closed. A
        			// failed download throws here and lands in the catch below, so nothing is
        			// saved or shown.
        			try {
        				if (conn != null) {
        					conn.disconnect();
        				}
        				if (os != null) {
        					os.close();
        				}
        				if (in != null) {
        					in.close();
        				}
        				if (!downloaded) {
        					throw new IOException("download incomplete");
        				}
        				Log.d(XmppFacade.TAG, "success");
        				
        				//post a notification
                    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this.chatListener.facade.service);
                    	
        				// Voice messages are stored by file name only and images by full path, so
        				// readers of the saved messages must tell the two apart.
        				if(url_temp.endsWith(".amr") ) {
        					//保存文件名
        					MessageManager.getInstance(this.chatListener.facade.service.getApplicationContext()).saveMessage(StringUtils.parseName(msg.getFrom()), filename, 0);
        					builder.setTicker("语音").setContentTitle(msg.getFrom());
        					builder.setContentText("语音");
        				}else {
        					//保存文件路径
        					MessageManager.getInstance(this.chatListener.facade.service.getApplicationContext()).saveMessage(StringUtils.parseName(msg.getFrom()), downloadFile, 0);
        					builder.setTicker("图片").setContentTitle(msg.getFrom());
        					builder.setContentText("图片");
        				}
        				
        				builder.setSmallIcon(ResourceHelper.getInstance(this.chatListener.facade.service).getResourceId("zaltetro_ic_launcher"));
        				builder.setContentIntent(this.chatListener.facade.createChatIntent(msg.getFrom()));
        				builder.setAutoCancel(true).setWhen(System.currentTimeMillis());
        				
        				// The sender address's hash is passed as the notification id, so each
        				// sender always gets the same id however many messages arrive.
        				this.chatListener.facade.service.showNotification(msg.getFrom().hashCode(),builder.getNotification()); 
        							            			
        			} catch (IOException e) {
        				System.out.println("fail");
        				e.printStackTrace();
        			}
        		}
    		}else{
    			Log.d(XmppFacade.TAG, msg.getBody() + " 文字消息");
				
				//保存消息
				MessageManager.getInstance(this.chatListener.facade.service.getApplicationContext()).saveMessage(StringUtils.parseName(msg.getFrom()), msg.getBody(), 0);
				
		        //post a notification
		        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.chatListener.facade.service);
		        // Text notifications show the whole body as both ticker and content text.
		        builder.setTicker(msg.getBody()).setContentTitle(msg.getFrom());
		        builder.setContentText(msg.getBody());
		        builder.setSmallIcon(ResourceHelper.getInstance(this.chatListener.facade.service).getResourceId("zaltetro_ic_launcher"));
		        builder.setContentIntent(this.chatListener.facade.createChatIntent(msg.getFrom()));
		        builder.setAutoCancel(true).setWhen(System.currentTimeMillis());
		        
		        this.chatListener.facade.service.showNotification(msg.getFrom().hashCode(),builder.getNotification()); 
			}
		}
	}
}
