/*
 * Smack packet extension that renders one string as a msgagent element with no namespace. For
 * example, new Msgagent("a1").toXML() gives <msgagent>a1</msgagent>.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgagent implements PacketExtension {
    private String msgagent;

    public Msgagent(String msgagent) {
        this.msgagent = msgagent;
    }

    @Override
    public String getElementName() {
        return "msgagent";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + ">" + msgagent + "</" + getElementName() + ">";
    }
}
