package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.xmpp.XmppMuc;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** XmppMuc creates, joins, invites, lists and leaves rooms; room messages come in and go out. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    static final String MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";

    @Test
    public void roomLife() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, MESSAGE_RECEIVED);
        final Peer peer = new Peer();
        final String name = Im.signIn(host);
        XmppMuc muc = XmppMuc.getInstance(host.app);
        final String room = Peer.newName("room");
        final String roomJid = room + KFTools.APP_AT_MUC_DOMAIN;

        muc.createInstantRoom(room, name);
        assertNotNull(XmppMuc.getRoomInfo(roomJid));

        // the peer comes in and speaks: MUCChatPacketListener broadcasts it as groupchat
        MultiUserChat peerRoom = new MultiUserChat(peer.connection, roomJid);
        peerRoom.join(peer.name);
        peerRoom.sendMessage("hello room");
        host.until("room message", 30000, () -> {
            for (Intent message : host.heard(MESSAGE_RECEIVED)) {
                if ("groupchat".equals(message.getStringExtra("type")) && "hello room".equals(message.getStringExtra("body"))) {
                    return peer.name.equals(message.getStringExtra("nick"));
                }
            }
            return false;
        });

        // the members of a room the user is in
        host.until("the peer among the members", 30000, () -> muc.getAllMember(room).contains(peer.name));

        // what the user types goes to the room
        KFTools.send("hello all", roomJid, "groupchat", host.app);
        host.until("peer heard the room", 30000, () -> {
            Message message = peerRoom.pollMessage();
            return message != null && "hello all".equals(message.getBody());
        });

        // a room with a password: the wrong one keeps the user out, the right one lets them in
        final String locked = Peer.newName("locked");
        final MultiUserChat lockedRoom = new MultiUserChat(peer.connection, locked + KFTools.APP_AT_MUC_DOMAIN);
        lockedRoom.create(peer.name);
        Form form = lockedRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomsecret", "s3cret");
        lockedRoom.sendConfigurationForm(form);
        XmppMuc.joinRoom(locked, "wrong");
        Thread.sleep(1000);
        assertEquals(1, lockedRoom.getOccupantsCount());
        XmppMuc.joinRoom(locked, "s3cret");
        host.until("in the locked room", 30000, () -> lockedRoom.getOccupantsCount() == 2);

        // an invitation to a room with a password carries it, and the user comes in by it
        final MultiUserChat invitedRoom = new MultiUserChat(peer.connection, Peer.newName("invited") + KFTools.APP_AT_MUC_DOMAIN);
        invitedRoom.create(peer.name);
        Form secret = invitedRoom.getConfigurationForm().createAnswerForm();
        secret.setAnswer("muc#roomconfig_roomsecret", "s3cret");
        invitedRoom.sendConfigurationForm(secret);
        invitedRoom.invite(name + "@" + Peer.DOMAIN, "come in");
        host.until("in the room by invitation", 30000, () -> invitedRoom.getOccupantsCount() == 2);

        // the rooms another user of the SDK is in, as its client tells
        List<?> joined = XmppMuc.getJoinedRooms(peer.name);
        assertTrue(joined.containsAll(Arrays.asList(roomJid, locked + KFTools.APP_AT_MUC_DOMAIN)));

        muc.inviteUser(room, peer.name, "come");
        XmppMuc.leaveRoom(room);
        XmppMuc.leaveRoom("nosuchroom");
        host.until("the user left the instant room", 30000, () -> peerRoom.getOccupantsCount() == 1);
        assertTrue(peerRoom.isJoined());
    }
}
