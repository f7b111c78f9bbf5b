/*
 * Rebroadcasts each received RobotQueryAnswer IQ as an Android intent with action
 * KEFU_ROBOT_QUERY_ANSWER_RESPONSE, attaching the packet under the "robot" extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerPacketListener implements PacketListener
{    
	private Context m_context;
	
	public RobotQueryAnswerPacketListener(Context context)
	{
		m_context = context;
	}
    
    public void processPacket(Packet packet)
    {        
        // A packet of any other type throws ClassCastException here, so no intent is broadcast for
        // it.
        RobotQueryAnswer robotQueryAnswer = (RobotQueryAnswer)packet;        		        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE"); 
        intent.putExtra("robot", robotQueryAnswer);		        
		m_context.sendBroadcast(intent); 
    }
}
