/*
 * Rebroadcasts each received RobotQueryAnswerBymsg IQ as an Android intent with action
 * KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE, with the packet under the "robot" extra.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerBymsgPacketListener implements PacketListener
{    
	private Context m_context;
	
	public RobotQueryAnswerBymsgPacketListener(Context context)
	{
		m_context = context;
	}
    
    public void processPacket(Packet packet)
    {        
        // Receivers read the same "robot" extra key as for the other robot replies, so they must
        // tell them apart by action; a non-matching packet fails this cast.
        RobotQueryAnswerBymsg robotQueryAnswerBymsg = (RobotQueryAnswerBymsg)packet;        		        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE"); 
        intent.putExtra("robot", robotQueryAnswerBymsg);		        
		m_context.sendBroadcast(intent);              
    }
}
