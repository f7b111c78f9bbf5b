/*
 * Accepts a Smack packet only when it is a RobotQueryAnswerBymsg instance or subclass instance.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerBymsgPacketFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof RobotQueryAnswerBymsg;
    }
}
