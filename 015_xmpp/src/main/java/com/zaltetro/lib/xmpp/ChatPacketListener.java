/*
 * Handles an incoming chat message in three stages: it stores the message through KFMessageHelper,
 * broadcasts the message's fields to receivers inside this app, then calls the wake-lock,
 * service-start and acknowledgement helpers. The store has to run first, because the id it returns
 * is sent as the "msgid" extra.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ChatPacketListener  implements PacketListener {
	private Context context;
	
	public ChatPacketListener(Context context)
	{
		this.context = context;
	}	
	
	public void processPacket(Packet packet)
	{
		// Assumes the listener only receives Message packets; any other Packet type makes this
		// cast throw ClassCastException.
		Message message = (Message)packet;
		// The fixed "0" is used both for the stored row and for the broadcast extra, so the two
		// always agree.
		String voicelength = "0";
		
		String packetid = message.getPacketID();
		// parseName keeps only the user part of the sender address, e.g. "user1@host/phone"
		// becomes "user1". That short form is what gets stored, broadcast and acknowledged.
		String from = StringUtils.parseName(message.getFrom());
		String subject = message.getSubject();
		String body = message.getBody();			   
		
     	String msgId = KFMessageHelper.addMessage(packetid, from, subject, body, 0, 0, 2, voicelength);
			
        Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
        // Limits delivery to receivers in this app's own package.
        broadcastIntent.setPackage(this.context.getPackageName());
        broadcastIntent.putExtra("type",  "chat");
        broadcastIntent.putExtra("msgid", msgId);
        // The session id sent out is the packet id, the same value given to addMessage.
        broadcastIntent.putExtra("sessionid", packetid);
        broadcastIntent.putExtra("body", body);
        broadcastIntent.putExtra("from", from);
        broadcastIntent.putExtra("subject", subject);
        broadcastIntent.putExtra("thread", message.getThread());
        broadcastIntent.putExtra("voicelength", voicelength);
        this.context.sendBroadcast(broadcastIntent);
        
        KFMainService.maybeAquireWakelock();
        KFTools.startSvcXMPPMsg(this.context, body, from);
        
        // The acknowledgement is sent last, after the message is stored and broadcast.
        KFAPIs.ackMessageReceived(from,
        						  message.getSubject(),
    							  message.getPacketID(),
    							  context);

	}
}
