/*
 * Creates a second XMPP user for the IM tests directly with Smack. The constructor connects to the
 * test domain on port 5222 with security disabled and registers a fresh account. It records each
 * incoming Message and Presence in lists safe for concurrent use, then logs in with the resource
 * the SDK's own users get. Tests send with say and check arrivals with got or gotPresence, which
 * scan those lists.
 */
package com.zaltetro.lib.im;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other user of an IM test: an account of the test's own, made and signed in with Smack. */
public class Peer {

    public static final String DOMAIN = "xmpp.support-desk.example";

    public final String name;
    public final XMPPConnection connection;
    /**
     * Smack's listener thread appends while test threads iterate in got and gotPresence, hence
     * CopyOnWriteArrayList.
     */
    final List<Message> messages = new CopyOnWriteArrayList<Message>();
    final List<Presence> presences = new CopyOnWriteArrayList<Presence>();

    public Peer() throws Exception {
        name = newName("peer");
        ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(config);
        connection.connect();
        new AccountManager(connection).createAccount(name, "secret1");
        // The listener is added before login, so packets sent right after signing in are recorded
        // too.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    messages.add((Message) packet);
                } else {
                    presences.add((Presence) packet);
                }
            }
        }, new PacketTypeFilter(Packet.class) {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message || packet instanceof Presence;
            }
        });
        // another user of the SDK, signed in where it signs users in
        connection.login(name, "secret1", "android_kefu_sdk");
    }

    String jid() {
        return name + "@" + DOMAIN;
    }

    public boolean got(String body) {
        for (Message message : messages) {
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    boolean gotPresence(Presence.Type type, String from) {
        for (Presence presence : presences) {
            // Matches the sender's name followed by @, so any resource counts, and packets without
            // a from are skipped.
            if (presence.getType() == type && presence.getFrom() != null && presence.getFrom().startsWith(from + "@")) {
                return true;
            }
        }
        return false;
    }

    void say(String to, String body) {
        // to is a bare user name, and the domain is appended to form the JID of a chat-type
        // message.
        Message message = new Message(to + "@" + DOMAIN, Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    public static String newName(String prefix) {
        // Appends the first eight characters of a random UUID, e.g. peer1a2b3c4d, so every run
        // uses new accounts and rooms.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }
}
