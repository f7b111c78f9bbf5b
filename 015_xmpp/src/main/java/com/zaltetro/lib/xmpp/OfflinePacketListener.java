/*
 * Treats each incoming message exactly as ChatPacketListener does. It stores the message with the
 * same fixed arguments and broadcasts it with type "chat" and the returned msgid. It then calls
 * the wake-lock helper, starts the message service and acknowledges receipt. Messages that arrive
 * through this listener therefore look the same to the rest of the app as ones delivered through
 * the chat listener.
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

public class OfflinePacketListener implements PacketListener {
	private Context context;
	
	public OfflinePacketListener(Context context)
	{
		this.context = context;
	}	
	
	public void processPacket(Packet packet)
	{
		// Only Message packets are expected; any other packet type fails this cast.
		Message message = (Message)packet;
		String voicelength = "0";
		
		String packetid = message.getPacketID();
		// Reduces the full sender address to its user part, e.g. "user1@host/phone" becomes
		// "user1". This value is used for storage, the broadcast and the acknowledgement.
		String from = StringUtils.parseName(message.getFrom());
		String subject = message.getSubject();
		String body = message.getBody();			   
		
     	// Must come before the broadcast so that the returned msgId can go in the Intent.
     	String msgId = KFMessageHelper.addMessage(packetid, from, subject, body, 0, 0, 2, voicelength);
			
        Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
        // Restricts the broadcast to receivers in this app's package.
        broadcastIntent.setPackage(this.context.getPackageName());
        broadcastIntent.putExtra("type", "chat");
        broadcastIntent.putExtra("msgid", msgId);
        broadcastIntent.putExtra("sessionid", packetid);
        broadcastIntent.putExtra("body", body);
        broadcastIntent.putExtra("from", from);
        broadcastIntent.putExtra("subject", subject);
        broadcastIntent.putExtra("thread", message.getThread());
        broadcastIntent.putExtra("voicelength", voicelength);
        this.context.sendBroadcast(broadcastIntent);
        
        KFMainService.maybeAquireWakelock();
        KFTools.startSvcXMPPMsg(this.context, body, from);
        
        // The receipt is sent only after the message has been stored and announced locally.
        KFAPIs.ackMessageReceived(from,
        						  message.getSubject(),
    							  message.getPacketID(),
    							  context);

	}
}
