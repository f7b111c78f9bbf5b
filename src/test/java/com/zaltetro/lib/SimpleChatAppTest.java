/*
 * Two Robolectric tests run the SDK's chat screens against a live XMPP server, with Host
 * delivering service starts and advancing the main looper. Each test registers AppService's binder
 * with the shadow application before building the activity, and passes the chat partner as a
 * UsernameAndKefu extra. The second test also opens its own Smack connection as the agent and
 * gathers every Message it receives. Each step is then checked by the count and body of what the
 * agent heard and by the activity's messages list, which grows by one index per shown message.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltetro.lib.service.AppService;
import com.zaltetro.lib.service.UsernameAndKefu;
import com.zaltetro.lib.service.XmppFacade;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** the simple chat app signs in through its app-key check, which the licence stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class SimpleChatAppTest {

    /**
     * Expects the refusal to surface as a toast while the send button stays disabled. The toast
     * text is compared with the string resource looked up by name.
     */
    @Test
    public void refusedAppKeyShowsTheRefusal() throws Exception {
        final Host host = new Host();
        // Android hands a bound client the service's binder, the XmppFacade
        Intent bind = new Intent(host.app, AppService.class);
        // create() runs onCreate, and onBind gives the binder that the shadow then returns to any
        // bindService call for AppService's component name.
        AppService service = Robolectric.buildService(AppService.class, bind).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, AppService.class), service.onBind(bind));

        Intent start = new Intent(host.app, ChatActivity.class);
        start.putExtra("com.zaltetro.lib.username.serialize",
                new UsernameAndKefu("visitor", "agent@im.example"));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, start);
        // setup() runs create, start, resume and the first visible pass, so the activity's startup
        // work begins here.
        final ChatActivity chat = controller.setup().get();

        // Waits up to 30 seconds, because getTextOfLatestToast stays null until a toast has been
        // shown.
        host.until("the refusal", 30000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(ResourceHelper.getInstance(host.app).getStringId("zaltetro_appkey_is_invalide")),
                ShadowToast.getTextOfLatestToast());
        assertFalse(chat.sendButton.isEnabled());
    }

    /**
     * Past the check: the saved account is signed in, and ChatViewActivity chats with the agent's
     * JID, keeps the agent's replies and sends faces and a photo.
     */
    @Test
    public void chatsWithTheAgent() throws Exception {
        // the app turns Smack's debugger on; on a device it logs, here the console one does
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        // Host is built with no actions, so it records no broadcasts and serves only to pump and
        // wait.
        final Host host = new Host();
        String domain = "xmpp.support-desk.example";
        // Each name is a letter plus the first eight characters of a random UUID, for example
        // v3f9c0a7e, so every run registers accounts the server has not seen.
        String visitor = "v" + UUID.randomUUID().toString().substring(0, 8);
        String agentName = "a" + UUID.randomUUID().toString().substring(0, 8);
        Host.register(visitor, "PASSWORD_PLACEHOLDER");
        Host.register(agentName, "secret1");
        XMPPConnection agent = Host.xmpp();
        // A copy-on-write list, because Smack's listener thread adds to it while the test thread
        // reads its size and items.
        final List<Message> heard = new CopyOnWriteArrayList<Message>();
        // Added before login so that messages delivered as soon as the agent is online are caught.
        // The cast holds because the PacketTypeFilter passes only Message packets.
        agent.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                heard.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        agent.login(agentName, "secret1", "desk");

        // what XmppFacade.login leaves behind it: the saved account, signed in
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(XmppFacade.ACCOUNT_USERNAME_KEY, visitor + "@" + domain + "/client_android").commit();
        // The saved account is the visitor's full JID with resource client_android, the same
        // resource the login below uses.
        Intent bind = new Intent(host.app, AppService.class);
        AppService service = Robolectric.buildService(AppService.class, bind).create().get();
        XmppFacade facade = (XmppFacade) service.onBind(bind);
        facade.getXmppConnection().connect();
        facade.getXmppConnection().login(visitor, "PASSWORD_PLACEHOLDER", "client_android");
        // The connected, logged-in facade becomes the binder that any bind to AppService receives.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AppService.class), facade);

        Intent start = new Intent(host.app, ChatViewActivity.class);
        start.putExtra("com.zaltetro.lib.username.serialize", new UsernameAndKefu("visitor", agentName + "@" + domain));
        ActivityController<ChatViewActivity> screen = Robolectric.buildActivity(ChatViewActivity.class, start).setup();
        final ChatViewActivity chat = screen.get();
        host.pump();

        // an empty message is not sent
        ((Button) chat.findViewById(ResourceHelper.getInstance(chat).id("btn_send"))).performClick();
        // The input is still empty, so the click adds nothing to messages.
        assertEquals(0, chat.messages.size());

        chat.inputEditText.setText("hello agent");
        ((Button) chat.findViewById(ResourceHelper.getInstance(chat).id("btn_send"))).performClick();
        host.until("the agent hears the visitor", 30000, () -> !heard.isEmpty());
        assertEquals("hello agent", heard.get(0).getBody());
        // Stored messages are looked up by the agent's user name, and the one sent message gives a
        // count of one.
        assertEquals(1, MessageManager.getInstance(host.app).queryMessages(agentName).size());

        // a message with no body (a chat state) is passed over
        Message state = new Message(heard.get(0).getFrom(), Message.Type.chat);
        state.setThread(heard.get(0).getThread());
        agent.sendPacket(state);
        Message reply = new Message(heard.get(0).getFrom(), Message.Type.chat);
        reply.setThread(heard.get(0).getThread());
        reply.setBody("hello visitor");
        agent.sendPacket(reply);
        Message again = new Message(heard.get(0).getFrom(), Message.Type.chat);
        again.setThread(heard.get(0).getThread());
        again.setBody("are you there?");
        agent.sendPacket(again);
        // The expected size is the sent message plus the two replies that have bodies, 1 + 2 = 3,
        // so the body-less message must be skipped and index 1 is the first reply.
        host.until("the replies show", 30000, () -> chat.messages.size() == 3);
        assertEquals("hello visitor", ((ChatMessage) chat.messages.get(1)).getContent());
        assertEquals(3, MessageManager.getInstance(host.app).queryMessages(agentName).size());

        // a face from each of the three pages goes out as its name, and the row shows the pictures
        ViewPager pager = (ViewPager) chat.findViewById(ResourceHelper.getInstance(chat).id("viewpager"));
        // Clicks item 0 on each of the three face pages before a single send, so all three faces
        // go out in one message.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            ((GridView) chat.faceViews.get(page)).performItemClick(null, 0, 0);
        }
        ((Button) chat.findViewById(ResourceHelper.getInstance(chat).id("btn_send"))).performClick();
        host.until("the agent hears the faces", 30000, () -> heard.size() == 2);
        assertEquals("[微笑][傲慢][鄙视]", heard.get(1).getBody());
        // Row 3 is the fourth message, after the sent one and the two replies. It is built fresh
        // and must hold one ImageSpan per face.
        View row = chat.messageAdapter.getView(3, null, chat.messageListView);
        CharSequence text = ((TextView) row.findViewById(ResourceHelper.getInstance(chat).id("tv_chatcontent"))).getText();
        assertEquals(3, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);

        // a photo picked from the album is uploaded, and its address is sent to the agent
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        // Writes an 8 by 8 JPEG at quality 90 as photo.jpg on external storage, for the picker
        // result to name.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(ResourceHelper.getInstance(chat).id("chatting_picture_btn")).performClick();
        // Item 0 of the picture dialog starts an activity, which is answered with RESULT_OK and a
        // file URI for photo.jpg.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        host.until("the agent gets the photo's address", 30000, () -> heard.size() == 3);
        // The body must be an upload address ending in digits, an underscore and the file name.
        assertTrue(heard.get(2).getBody().matches("http://files\\.example/files/\\d+_photo\\.jpg"));
        // Index 4 follows the sent message, the two replies and the faces. It shows the local file
        // path, not the uploaded address.
        assertEquals(photo.getPath(), ((ChatMessage) chat.messages.get(4)).getContent());

        // the agent's replies are kept: they show again when the chat is opened again
        screen.pause().stop().destroy();
        // A new activity built from the same intent must show the replies at indexes 1 and 2, read
        // back after the first instance was destroyed.
        ChatViewActivity reopened = Robolectric.buildActivity(ChatViewActivity.class, start).setup().get();
        assertEquals("hello visitor", ((ChatMessage) reopened.messages.get(1)).getContent());
        assertEquals("are you there?", ((ChatMessage) reopened.messages.get(2)).getContent());

        agent.disconnect();
    }
}
