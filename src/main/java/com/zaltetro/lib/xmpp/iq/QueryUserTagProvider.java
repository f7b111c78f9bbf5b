/*
 * Parses a user-tag query result into one KFUserTagsEntity by stepping through parser events until
 * the closing query-user-tag2 element, taking every tag value from the attributes of item
 * elements.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class QueryUserTagProvider implements IQProvider
{
	public IQ parseIQ(XmlPullParser parser) throws Exception 
    {		
		KFUserTagsEntity userTag = new KFUserTagsEntity();
		
		boolean done = false;
        while (!done) {
            int eventType = parser.next();
            
            if (eventType == XmlPullParser.START_TAG) {
                // With several item elements, each one overwrites the previous values, so the last
                // item wins; an item without a given attribute sets that field to null.
                if(parser.getName().equals("item")){
                	userTag.setNickname(parser.getAttributeValue("", "nickname"));
                	userTag.setSex(parser.getAttributeValue("", "sex"));
                	userTag.setLanguage(parser.getAttributeValue("", "language"));
                	userTag.setCity(parser.getAttributeValue("", "city"));
                	userTag.setProvince(parser.getAttributeValue("", "province"));
                	userTag.setCountry(parser.getAttributeValue("", "country"));
                	userTag.setOther(parser.getAttributeValue("", "other"));                	
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only this end tag stops the loop; closing item elements and any other end tags
                // are passed over.
                if (parser.getName().equals("query-user-tag2")) {
                    done = true;
                }
            }
        }
        
        return userTag;
	}
}
