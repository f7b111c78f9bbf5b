/*
 * Smack packet extension that puts one string unchanged inside a msgversion element with no
 * namespace, so "2" becomes <msgversion>2</msgversion>.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgversion implements PacketExtension {
    private String msgversion;

    public Msgversion(String msgversion) {
        this.msgversion = msgversion;
    }

    @Override
    public String getElementName() {
        return "msgversion";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + ">" + msgversion + "</" + getElementName() + ">";
    }
}
