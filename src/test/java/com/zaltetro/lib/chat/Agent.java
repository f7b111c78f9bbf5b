package com.zaltetro.lib.chat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An agent of the stand-in's workgroup c1_sales, signed in with Smack as the agent's desk would be. */
class Agent {

    static final String WORKGROUP = "c1_sales@workgroup.xmpp.support-desk.example";

    final XMPPConnection connection;
    final List<Message> received = new CopyOnWriteArrayList<Message>();

    Agent(String name, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("xmpp.support-desk.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(config);
        connection.connect();
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        connection.login(name, password, "desk");
    }

    /** Sends the visitor (or, with a "/" command, the workgroup stand-in) a line. */
    void say(String body) {
        Message message = new Message(WORKGROUP, Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    /** The visitor text the workgroup relayed to this agent. */
    boolean heard(String body) {
        for (Message message : received) {
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the workgroup told this agent something that starts so. */
    boolean heardStart(String prefix) {
        for (Message message : received) {
            if (message.getBody() != null && message.getBody().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    void leave() {
        connection.disconnect();
    }
}
