/*
 * Copies the tag fields of a received KFUserTagsEntity packet into the XmppTag instance obtained
 * for this context, one setter per field, so that later readers of XmppTag see the latest query
 * result.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.xmpp.XmppTag;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class QueryUserTagPacketListener implements PacketListener
{    
	private Context m_context;
	
	public QueryUserTagPacketListener(Context context)
	{
		m_context = context;
	}
    
    public void processPacket(Packet packet)
    {
        // The cast expects the KFUserTagsEntity built by QueryUserTagProvider; values are passed
        // through as parsed, so an attribute missing from the item arrives here as null.
        KFUserTagsEntity userTagsEntity = (KFUserTagsEntity)packet;
              
        // Nickname
        XmppTag.getInstance(m_context).setTagNickname(userTagsEntity.getNickname()); 
        // Sex
        XmppTag.getInstance(m_context).setTagSex(userTagsEntity.getSex()); 
        // Language
        XmppTag.getInstance(m_context).setTagLanguage(userTagsEntity.getLanguage()); 
        // Country
        XmppTag.getInstance(m_context).setTagCountry(userTagsEntity.getCountry()); 
        // Province
        XmppTag.getInstance(m_context).setTagProvince(userTagsEntity.getProvince()); 
        // City
        XmppTag.getInstance(m_context).setTagCity(userTagsEntity.getCity()); 
        // Other
        XmppTag.getInstance(m_context).setTagOther(userTagsEntity.getOther());        
    }
}
