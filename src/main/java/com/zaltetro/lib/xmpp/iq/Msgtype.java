/*
 * Smack packet extension that wraps one string in a msgtype element with no namespace, so "text"
 * becomes <msgtype>text</msgtype>.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtype implements PacketExtension {
    private String msgtype;

    public Msgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    @Override
    public String getElementName() {
        return "msgtype";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + ">" + msgtype + "</" + getElementName() + ">";
    }
}
