/*
 * Round-trips vCard data through KFIMInterfaces. The user's own NICKNAME is set and read back, and
 * a peer's NICKNAME, saved by the peer itself, is read as a friend's field. A head image written
 * from a temporary file comes back as the path of a cached copy. Each read answers with a
 * broadcast, read through Im.result after waiting for it.
 */
package com.zaltetro.lib.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFIMInterfaces;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** set/getVCardField, getFriendVCardField, set/getHeadImage (cached as a file). */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {

    static final String GET_FIELD = "com.zaltetro.lib.action.im.GET_VCARD_FIELD";
    static final String GET_FRIEND_FIELD = "com.zaltetro.lib.action.im.GET_FRIEND_VCARD_FIELD";
    static final String GET_HEAD = "com.zaltetro.lib.action.im.GET_HEAD_IMAGE";

    @Test
    public void fieldsAndHeadImage() throws Exception {
        final Host host = new Host(Im.CONNECTION_CHANGED, GET_FIELD, GET_FRIEND_FIELD, GET_HEAD);
        final Peer peer = new Peer();
        // The peer's card is saved before signing in so it is on the server when the friend's
        // field is asked for.
        VCard peerCard = new VCard();
        peerCard.setField("NICKNAME", "Peer Nick");
        peerCard.save(peer.connection);
        Im.signIn(host);

        KFIMInterfaces.setVCardField("NICKNAME", "Im Nick", host.app);
        // The get is sent right after the set and must return the new value, so the two requests
        // have to be handled in the order sent.
        KFIMInterfaces.getVCardField("NICKNAME", host.app);
        host.until("own field", 30000, () -> Im.result(host, GET_FIELD) != null);
        assertEquals("Im Nick", Im.result(host, GET_FIELD));

        KFIMInterfaces.getFriendVCardField(peer.name, "NICKNAME", host.app);
        host.until("friend's field", 30000, () -> Im.result(host, GET_FRIEND_FIELD) != null);
        assertEquals("Peer Nick", Im.result(host, GET_FRIEND_FIELD));

        File picture = File.createTempFile("head", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 });
        out.close();
        KFIMInterfaces.setHeadImage(picture.getPath(), host.app);
        KFIMInterfaces.getHeadImage(host.app);
        host.until("head image", 30000, () -> Im.result(host, GET_HEAD) != null);
        File cached = new File(Im.result(host, GET_HEAD));
        assertTrue(cached.exists());
        // Only the file's existence and its byte length (eight here) are compared, not its
        // contents.
        assertEquals(picture.length(), cached.length());
    }
}
