/*
 * Turns each received MsgPreKnow packet into an Android broadcast with action MSG_PRE_KNOW,
 * carrying the packet itself in the "msgpreknow" extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MsgPreKnowPacketListener implements PacketListener
{    
	private Context m_context;
	
	public MsgPreKnowPacketListener(Context context)
	{
		m_context = context;
	}
    
    public void processPacket(Packet packet)
    {  
        // The cast expects only MsgPreKnow packets here; any other packet type throws
        // ClassCastException before a broadcast is sent.
        MsgPreKnow msgPreKnow = (MsgPreKnow)packet;
        
        Intent intent = new Intent("com.zaltetro.lib.action.MSG_PRE_KNOW");
        intent.putExtra("msgpreknow", msgPreKnow);		        
		m_context.sendBroadcast(intent);
    }
}
