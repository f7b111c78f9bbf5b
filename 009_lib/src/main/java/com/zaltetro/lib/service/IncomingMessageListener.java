/*
 * Handles each message in chats started by remote peers. Messages with no body or no sender name
 * are dropped, and the rest are sorted into three kinds: an http link ending ".amr", a body
 * starting "<img", or plain text. Each kind is saved to chat history under the sender's name with
 * flag 0 and raised as a notification through the facade's service, with a content intent from
 * createContentIntent. The link kind also starts a download to a local path built from the link's
 * last segment.
 */
package com.zaltetro.lib.service;

import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaltetro.lib.ChatHistoryDao;
import com.zaltetro.lib.ResourceUtils;
import com.zaltetro.lib.StorageUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.util.StringUtils;

/** Incoming message listener notifies zaltetro users about incoming messages */
class IncomingMessageListener implements MessageListener
{
	final ChatCreationListener chatCreationListener;
	
	IncomingMessageListener(ChatCreationListener chatCreationListener){
		this.chatCreationListener = chatCreationListener;
		
	}
	
    @Override
    public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message)
    {
    	
    		// The later trim, startsWith and formatMessage calls all need a non-null body, so this
    		// check must come first.
    		if(message.getBody() == null)
    			return;
    		Log.d(XmppFacade.TAG, message.getBody());
    	    	
    		// parseName keeps the part of the address before '@', so "alice@host/res" gives
    		// "alice"; an address with no name part gives an empty string and the message is
    		// dropped.
    		if(StringUtils.parseName(message.getFrom()).length()<=0)//发送者不能为空
    			return;
    	
    		if(message.getBody().trim().startsWith("http") && message.getBody().trim().endsWith(".amr")){
    			Log.d(XmppFacade.TAG, message.getBody()+" 语音 or 图片");
    			String[] tmp_voicelink = message.getBody().trim().split("/");
				String downloadvoicefilename;
				downloadvoicefilename = tmp_voicelink[tmp_voicelink.length-1];
				
				String filename;
				
				if(message.getBody().trim().endsWith(".amr")){//语音
					
					filename = StorageUtils.getVoicePath(downloadvoicefilename);
				}else{//图片
					filename = StorageUtils.getPicturePath(downloadvoicefilename);
				}
					
				Log.d(XmppFacade.TAG, "filename: "+ filename);
				
				//创建一个通知
				NotificationCompat.Builder builder = new NotificationCompat.Builder(chatCreationListener.facade.service);
				
				ChatHistoryDao chd = ChatHistoryDao.getInstance(chatCreationListener.facade.service.getApplicationContext());
				
				// Only the file name is stored in history, not the full link; flag 0 marks a
				// received message.
				chd.saveMessage(StringUtils.parseName(message.getFrom()), downloadvoicefilename, 0);//从xmpp server收到的消息
				
				builder.setTicker("语音").setContentTitle(
						StringUtils.parseName(message.getFrom()));
				builder.setContentText("语音");
				builder.setSmallIcon(ResourceUtils.getInstance(chatCreationListener.facade.service).getDrawableId("zaltetro_ic_launcher"));
				builder.setContentIntent(chatCreationListener.facade.createContentIntent(message.getFrom()));
				builder.setAutoCancel(true).setWhen(
						System.currentTimeMillis());
				
				// The notification id is the hash of the bare sender name, so the first two
				// branches share one id per sender.
				chatCreationListener.facade.service.showNotification(StringUtils.parseName(message.getFrom()).hashCode(), builder.getNotification()); 
				
				
				// The download runs after the notification is shown and fetches the trimmed body
				// link into the local path chosen above.
				chatCreationListener.facade.downloadPictureVoice(filename, message.getBody().trim());
    		}else if(message.getBody().trim().startsWith("<img")){
    			//发图片
    			
    			//创建一个通知
				NotificationCompat.Builder builder = new NotificationCompat.Builder(chatCreationListener.facade.service);
				
				ChatHistoryDao chd = ChatHistoryDao.getInstance(chatCreationListener.facade.service.getApplicationContext());
				
				
				// Unlike the link branch, the whole trimmed "<img" markup is stored as the history
				// entry, and no download is started.
				chd.saveMessage(StringUtils.parseName(message.getFrom()), message.getBody().trim(), 0);//从xmpp server收到的消息
				
				builder.setTicker("图片").setContentTitle(
						StringUtils.parseName(message.getFrom()));
				builder.setContentText("图片");
				builder.setSmallIcon(ResourceUtils.getInstance(chatCreationListener.facade.service).getDrawableId("zaltetro_ic_launcher"));
				builder.setContentIntent(chatCreationListener.facade.createContentIntent(message.getFrom()));
				builder.setAutoCancel(true).setWhen(
						System.currentTimeMillis());
				
				chatCreationListener.facade.service.showNotification(StringUtils.parseName(message.getFrom()).hashCode(), builder.getNotification());
				
				
			
    		}else{
        		Log.d(XmppFacade.TAG, message.getBody() +" 文字消息");
        		
        		// The body passes through formatMessage once, and that single result is used for
        		// history, ticker and content text alike.
        		String str_message = chatCreationListener.facade.formatMessage(message.getBody());
        		
        		ChatHistoryDao chd = ChatHistoryDao.getInstance(chatCreationListener.facade.service.getApplicationContext());
        		
        			chd.saveMessage(StringUtils.parseName(message.getFrom()), str_message, 0);//从xmpp server收到的消息
		
    				NotificationCompat.Builder builder = new NotificationCompat.Builder(
    						chatCreationListener.facade.service);
    				
    				// Here the title is the full sender address, not the bare name used by the
    				// other two branches.
    				builder.setTicker(str_message).setContentTitle(
    						message.getFrom());
    				builder.setContentText(str_message);
    				builder.setSmallIcon(ResourceUtils.getInstance(chatCreationListener.facade.service).getDrawableId("zaltetro_ic_launcher"));
    				builder.setContentIntent(chatCreationListener.facade.createContentIntent(message.getFrom()));
    				builder.setAutoCancel(true).setWhen(
    						System.currentTimeMillis());
    				
    				// This id is hashed from the full address, so for the same sender it differs
    				// from the ids used by the link and image branches.
    				chatCreationListener.facade.service.showNotification(message.getFrom().hashCode(), builder.getNotification());

    		}
    }
}
