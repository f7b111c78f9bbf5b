/*
 * Rebroadcasts each received RobotJoinChat IQ as an Android intent with action
 * KEFU_ROBOT_JOIN_CHAT_RESPONSE, attaching the whole packet under the "robot" extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotJoinChatPacketListener implements PacketListener
{    
	private Context m_context;
	
	public RobotJoinChatPacketListener(Context context)
	{
		m_context = context;
	}
    
    public void processPacket(Packet packet)
    {        
        // Any packet that is not a RobotJoinChat throws ClassCastException here, before any
        // broadcast is sent.
        RobotJoinChat robotJoinChat = (RobotJoinChat)packet;        		        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE"); 
        intent.putExtra("robot", robotJoinChat);		        
		m_context.sendBroadcast(intent);              

    }
}
