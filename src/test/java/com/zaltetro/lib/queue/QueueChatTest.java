package com.zaltetro.lib.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.im.Im;
import com.zaltetro.lib.im.Peer;
import com.zaltetro.lib.interfaces.KFInterfaces;
import com.zaltetro.lib.ui.activity.KFQChatActivity;
import com.zaltetro.lib.ui.entity.KFQChatEntity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * KFInterfaces.startQueueChat opens KFQChatActivity, which joins the workgroup's queue
 * (XEP-0142) and hears queue-status; a room owner (standing in for the agent, whose accounts the
 * stand-in's data reserves) invites the visitor, XmppMuc joins the room by itself, and the room's
 * messages, the typed text and faces go both ways; leaving leaves the room, and the screen opened
 * again shows what was said.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueChatTest {

    static final String QUEUE_STATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED";
    static final String MUC_JOINED = "com.zaltetro.lib.action.XMPP.MUC_JOINED";

    @Test
    public void queueThenRoom() throws Exception {
        // the screen loads its new-message sound; Robolectric's player needs to be told it plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        final Host host = new Host(Im.CONNECTION_CHANGED, QUEUE_STATUS, MUC_JOINED);
        final Peer agent = new Peer();
        final String name = Im.signIn(host);

        try {
            final KFQChatActivity screen = openQueue(host);
            assertTrue(Integer.parseInt(host.heard(QUEUE_STATUS).get(0).getStringExtra("position")) >= 1);

            final String room = Peer.newName("queue") + KFTools.APP_AT_MUC_DOMAIN;
            final MultiUserChat chat = new MultiUserChat(agent.connection, room);
            chat.create(agent.name);
            chat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            chat.invite(name + "@" + Peer.DOMAIN, "your turn");
            host.until("room joined", 30000, () -> !host.heard(MUC_JOINED).isEmpty());

            chat.sendMessage("hello, how can I help?");
            final ListView list = (ListView) screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_listview"));
            host.until("agent's line shown", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

            EditText input = (EditText) screen.findViewById(KFResUtil.getResofR(screen).getId("et_sendmessage"));
            input.setText("I have a question");
            screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_btn_send")).performClick();
            host.until("agent heard the visitor", 30000, () -> {
                Message message = chat.pollMessage();
                return message != null && "I have a question".equals(message.getBody());
            });
            assertTrue(list.getAdapter().getCount() >= 2);

            // a face goes out as its name; its row shows the picture, sent "1 minutes ago"
            ((GridView) ReflectionHelpers.getField(screen, "faceGrid1")).performItemClick(null, 0, 0);
            screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_btn_send")).performClick();
            host.until("agent heard the face", 30000, () -> {
                Message message = chat.pollMessage();
                return message != null && "[微笑]".equals(message.getBody());
            });
            View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            CharSequence text = ((TextView) row.findViewById(KFResUtil.getResofR(screen).getId("tv_chatcontent"))).getText();
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
            assertEquals("1 minutes ago", ((TextView) row.findViewById(KFResUtil.getResofR(screen).getId("tv_sendtime"))).getText().toString());

            // a line from the agent and one the visitor sends, deleted by a long press, stay
            // deleted when the screen is opened again (below)
            final int before = list.getAdapter().getCount();
            chat.sendMessage("one moment");
            host.until("agent's line shown", 30000, () -> list.getAdapter().getCount() == before + 1);
            deleteRow(host, list, before);
            input.setText("never mind");
            screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_btn_send")).performClick();
            deleteRow(host, list, before);

            // leaving asks first, then leaves the room and closes the screen
            screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_btn_back")).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            assertTrue(screen.isFinishing());
            host.until("the visitor left the room", 30000, () -> chat.getOccupantsCount() == 1);

            // opened again, the screen shows what was said in the room, both ways
            host.broadcasts.clear();
            final KFQChatActivity again = openQueue(host);
            List<String> shown = new ArrayList<String>();
            for (KFQChatEntity entity : ReflectionHelpers.<List<KFQChatEntity>>getField(again, "messages")) {
                shown.add(entity.getText());
            }
            assertEquals(Arrays.asList("hello, how can I help?", "I have a question", "zaltetro_f000"), shown);

            // paused while recording, the screen stops polling the recorder's level; resumed, it
            // polls again
            shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
            again.findViewById(KFResUtil.getResofR(again).getId("ivPopUp")).performClick();
            int[] button = new int[2];
            again.findViewById(KFResUtil.getResofR(again).getId("zaltetro_record_btn")).getLocationInWindow(button);
            long now = SystemClock.uptimeMillis();
            again.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button[0] + 5, button[1] + 5, 0));
            Handler handler = ReflectionHelpers.getField(again, "handler");
            Runnable levels = ReflectionHelpers.getField(again, "amplitudeUpdater");
            assertTrue(handler.hasCallbacks(levels));
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(again);
            assertFalse(handler.hasCallbacks(levels));
            instrumentation.callActivityOnResume(again);
            assertTrue(handler.hasCallbacks(levels));
            again.onTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, button[0] + 5, button[1] + 5, 0));

            // clear history: the answer RESULT_FIRST_USER to request 1 asks, then empties the list
            ReflectionHelpers.callInstanceMethod(again, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, 1),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_FIRST_USER),
                    ReflectionHelpers.ClassParameter.from(Intent.class, null));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            ListView againList = (ListView) again.findViewById(KFResUtil.getResofR(again).getId("zaltetro_listview"));
            assertEquals(0, againList.getAdapter().getCount());
        } finally {
            // a room invitation ends the queue for Smack's Workgroup, but the stand-in keeps the
            // visitor queued until an agent picks them: leave the shared queue as it was
            departQueue(name);
        }
    }

    /** KFInterfaces.startQueueChat's screen, once it has heard its place in c1_sales's queue. */
    static KFQChatActivity openQueue(final Host host) throws Exception {
        // the queue is joined only over a signed-in workgroup connection
        host.until("the workgroup connection", 30000, () -> com.zaltetro.lib.xmpp.XmppWorkgroup.isConnected());
        KFInterfaces.startQueueChat(host.app, null, "c1_sales", "Queue");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        KFQChatActivity screen = Robolectric.buildActivity(KFQChatActivity.class, started).setup().get();
        host.until("queue status", 30000, () -> !host.heard(QUEUE_STATUS).isEmpty());
        return screen;
    }

    static void deleteRow(Host host, ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(position, list.getAdapter().getCount());
    }

    static void departQueue(String name) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(Peer.DOMAIN, 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(name, "secret1", "cleanup");
        IQ depart = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<depart-queue xmlns=\"http://jabber.org/protocol/workgroup\"/>";
            }
        };
        depart.setType(IQ.Type.SET);
        depart.setTo("c1_sales@workgroup." + Peer.DOMAIN);
        connection.sendPacket(depart);
        Thread.sleep(500);
        connection.disconnect();
    }
}
