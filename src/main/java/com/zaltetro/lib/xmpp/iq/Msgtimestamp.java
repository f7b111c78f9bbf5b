/*
 * Smack packet extension that puts one string unchanged inside a msgtimestamp element with no
 * namespace, so "123" becomes <msgtimestamp>123</msgtimestamp>.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtimestamp implements PacketExtension {
    private String msgtimestamp;

    public Msgtimestamp(String msgtimestamp) {
        this.msgtimestamp = msgtimestamp;
    }

    @Override
    public String getElementName() {
        return "msgtimestamp";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + ">" + msgtimestamp + "</" + getElementName() + ">";
    }
}
