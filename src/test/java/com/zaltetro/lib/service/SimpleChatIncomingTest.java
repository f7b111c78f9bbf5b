/*
 * Follows one incoming chat message through the simple chat app's service layer without its
 * app-key check. Two fresh accounts are registered. The agent logs in over a plain Smack
 * connection, and the visitor's account is saved in default preferences. AppService's XmppFacade
 * then connects, with a FacadeChatListener attached before login. The agent's message must produce
 * a notification and one stored ChatMessage for the agent's name. The notification's content
 * intent must open ChatViewActivity showing that message.
 */
package com.zaltetro.lib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zaltetro.lib.ChatMessage;
import com.zaltetro.lib.ChatViewActivity;
import com.zaltetro.lib.Host;
import com.zaltetro.lib.MessageManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

/**
 * past the simple chat app's app-key check: an agent's message is kept in zaltetro.db and notified; the
 * notification opens ChatViewActivity on that chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleChatIncomingTest {

    @Test
    public void incomingMessageIsStoredAndNotified() throws Exception {
        // the app turns Smack's debugger on; on a device it logs, here the console one does
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        final Host host = new Host();
        String visitor = "v" + UUID.randomUUID().toString().substring(0, 8);
        String agentName = "a" + UUID.randomUUID().toString().substring(0, 8);
        Host.register(agentName, "secret1");
        Host.register(visitor, "PASSWORD_PLACEHOLDER");
        XMPPConnection agent = Host.xmpp();
        agent.login(agentName, "secret1", "desk");

        // what XmppFacade.login does behind the check: the saved account signed in, its chats watched
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(XmppFacade.ACCOUNT_USERNAME_KEY, visitor + "@xmpp.support-desk.example/client_android").commit();
        // The service is created but not bound through Android; onBind is called directly to
        // obtain the XmppFacade.
        Intent bind = new Intent(host.app, AppService.class);
        XmppFacade facade = (XmppFacade) Robolectric.buildService(AppService.class, bind).create().get().onBind(bind);
        XMPPConnection connection = facade.getXmppConnection();
        connection.connect();
        // The listener is attached before login, so a chat opened by the agent's first message is
        // already watched.
        connection.getChatManager().addChatListener(new FacadeChatListener(facade));
        connection.login(visitor, "PASSWORD_PLACEHOLDER", "client_android");

        // The address uses the client_android resource, the same one in the saved account and in
        // the visitor's login.
        Message hello = new Message(visitor + "@xmpp.support-desk.example/client_android", Message.Type.chat);
        hello.setBody("hello from the desk");
        agent.sendPacket(hello);

        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is the visible result of the message, so it is what the poll waits for,
        // up to 30000 ms.
        host.until("the notification", 30000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Rows are queried by agentName; exactly one row means the message was stored once.
        List<?> rows = MessageManager.getInstance(host.app).queryMessages(agentName);
        assertEquals(1, rows.size());
        assertEquals("hello from the desk", ((ChatMessage) rows.get(0)).getContent());

        // tapping the notification opens ChatViewActivity on the agent's chat
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AppService.class), facade);
        // The content intent is a PendingIntent whose saved intent is what a tap would deliver.
        // With the shadow set just before, any bindService to AppService during setup receives the
        // existing facade.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // messages is a private field read by reflection; its first entry must be the agent's
        // message.
        List<?> shownRows = ReflectionHelpers.getField(chat, "messages");
        assertEquals("hello from the desk", ((ChatMessage) shownRows.get(0)).getContent());
        agent.disconnect();
    }
}
