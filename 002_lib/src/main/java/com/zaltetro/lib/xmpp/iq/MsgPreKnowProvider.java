package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.smack.packet.IQ;
import com.zaltetro.smack.provider.IQProvider;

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
