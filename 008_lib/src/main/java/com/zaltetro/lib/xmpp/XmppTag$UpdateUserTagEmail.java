/*
 * Builds the SET IQ that sends one email tag value from the current user's address (username plus
 * the app domain suffix) to the tag service; XmppTag.sendEmailUpdate creates and sends it.
 */
package com.zaltetro.lib.xmpp;

import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.packet.IQ;

class XmppTag$UpdateUserTagEmail extends IQ {

	final  XmppTag tag;
    private String value;
    
    public XmppTag$UpdateUserTagEmail(XmppTag xmppTag,String value) {
        super();
        
        this.tag = xmppTag;
        this.value = value;
        this.setFrom(XmppTag.settingsManager.getUsername()+KFTools.APP_AT_DOMAIN);
        this.setTo(KFTools.ZALTETRO_TAG_DOMAIN);
        this.setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
    	 StringBuilder StringBuilder = new StringBuilder();
    	 // Escaping stops a quote or ampersand in the email from closing the value attribute
    	 // early.
    	 StringBuilder.append("<update-user-tag-email xmlns=\""+ KFTools.ZALTETRO_TAG_NAMESPACE +"\" value = " + "\"" + XmppTag.escapeXmlAttribute(value) + "\"" + "/>");
    	 return StringBuilder.toString();
    }
}
