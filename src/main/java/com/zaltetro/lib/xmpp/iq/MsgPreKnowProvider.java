/*
 * Builds a MsgPreKnow IQ from the agentjid attribute of the element the parser is on, without
 * advancing the parser.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class MsgPreKnowProvider implements IQProvider
{
	public IQ parseIQ(XmlPullParser parser) throws Exception 
    {
		MsgPreKnow msgPreKnow = new MsgPreKnow();
		msgPreKnow.setM_agentjid(parser.getAttributeValue(null, "agentjid"));
		return msgPreKnow;
	}
}
