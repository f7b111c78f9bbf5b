/*
 * Accepts a Smack packet only when it is a RobotQueryAnswer or subclass instance.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerPacketFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof RobotQueryAnswer;
    }
}
