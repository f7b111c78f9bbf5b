/*
 * Stand-in for asmack's XEP-0199 PingManager, which Smack 3.2.1 lacks: one per
 * connection; pingMyServer() sends <ping xmlns='urn:xmpp:ping'/> to the server
 * and tells the listeners when no result comes back in time.
 */
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class PingManager {

    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    private final Connection connection;
    private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();

    private PingManager(Connection connection) {
        this.connection = connection;
    }

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike the library's PingManager, which also answers pings from the server and can ping on a
     * schedule, this stub sends a ping only when this method is called and answers no incoming
     * ping.
     */
    public boolean pingMyServer() {
        IQ ping = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<ping xmlns='urn:xmpp:ping'/>";
            }
        };
        ping.setType(IQ.Type.GET);
        ping.setTo(connection.getServiceName());
        boolean answered = false;
        if (connection.isConnected()) {
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
            connection.sendPacket(ping);
            IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();
            answered = result != null && result.getType() == IQ.Type.RESULT;
        }
        if (!answered) {
            for (PingFailedListener listener : listeners) {
                listener.pingFailed();
            }
        }
        return answered;
    }
}
