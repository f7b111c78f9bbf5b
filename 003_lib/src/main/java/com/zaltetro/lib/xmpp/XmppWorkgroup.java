/*
 * Sends customer-service satisfaction ratings for an agent over an XMPP connection held in a
 * static field, through one shared instance. The first call to getInstance builds it, and
 * registerListener hooks it to a manager's connection-change events. When the connection is
 * usable, rateAgent builds the inner rating packet and sends it; otherwise it starts a visitor
 * login.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * =========================================
 * 
 * Project: com.zaltetro.lib.xmpp
 * 
 * Description: 客服助手及客服坐席信息维持类
 * 
 * ==========================================
 */
public class XmppWorkgroup {
	

	private static Context context = null;
	
	private static XmppWorkgroup instance = null;
	
	static XMPPConnection connection;
	
	KFSettingsManager settingsManager;
	
    private static Map cache = new HashMap();
    
	private XmppWorkgroup(Context context)
    {
		// The context field is static, so this write changes the value every caller shares.
		this.context = context;
		settingsManager = KFSettingsManager.getSettingsManager(context);
		
	}
	
	/**
	 * Only the first caller's context is used, because later calls get the existing instance and
	 * skip the constructor.
	 */
	public static XmppWorkgroup getInstance(Context context)
	{
		if (instance == null) {
			instance = new XmppWorkgroup(context);
		}
		
		return instance;
	}
	
	public void registerListener(KFXmppManager manager)
	{
		// Register a listener to be notified of connection changes
        manager.registerConnectionChangeListener(new ConnectionChangeListener(this));
	}
	/**
     * 满意度评价
     * @param workgroup
     * @param agent
     * @param rating
     */
    public void rateAgent(String workgroup, String agent, String rating)
    {
    	// If the connection is missing, disconnected or unauthenticated, a visitor login starts
    	// and this rating is not sent.
    	if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            KFInterfaces.visitorLogin(context);
        }
        else
        {
        	// 发满意度评价
            String workgroupJIDStr = workgroup + KFTools.APP_AT_WORKGROUP_DOMAIN;
            // Bare names get domain suffixes: workgroup "w1" becomes "w1" plus
            // APP_AT_WORKGROUP_DOMAIN, and the agent gets APP_AT_DOMAIN.
            String agentJIDStr = agent + KFTools.APP_AT_DOMAIN;
            
            // RateAgent
            RateAgentPacket workgroupPacket = new RateAgentPacket(workgroupJIDStr, agentJIDStr, rating);
            connection.sendPacket(workgroupPacket);
        }
    		    
    }


    ///////////////////////////////////////////////////
	//满意度评价IQ
    ///////////////////////////////////////////////////
    class RateAgentPacket extends IQ {
        private String agentJid;
        private String rating;

        public RateAgentPacket(String workgroupJID, String agentJid, String rating) {
            super();
            
            // The sender's username is read from settings each time a packet is built.
            setFrom(settingsManager.getUsername() + KFTools.APP_AT_DOMAIN);
            setTo(workgroupJID);
            setType(Type.SET);

            this.agentJid = agentJid;
            this.rating = rating;
        }

        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<rate xmlns=\"http://jabber.org/protocol/workgroup\" jid=\"");
            // Escaping keeps quotes or ampersands in the JID or rating from breaking the attribute
            // values.
            buf.append(StringUtils.escapeForXML(agentJid)).append("\" rate = \"");
            buf.append(StringUtils.escapeForXML(rating));
            buf.append("\"/>");
            return buf.toString();
        }
    }
}
