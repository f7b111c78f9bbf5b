/*
 * Accepts a Smack packet only when it is a KFUserTagsEntity instance, so a listener registered
 * with this filter sees nothing else.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class QueryUserTagPacketFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof KFUserTagsEntity;
    }
}
