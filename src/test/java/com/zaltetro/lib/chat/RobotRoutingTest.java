/*
 * Walks the robot flow of the support workgroup, where no agent is signed in. The steps are the
 * greeting row, a typed text and its answer, a tap on the human-service option, and the
 * workgroup's reply offering to leave a message. Rows are counted at 1, 3 and 5 because each
 * exchange adds a visitor row and an answer row. Tapping the leave-message option must start
 * KFLeaveMessageActivity.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** the robot's rule: text with no match gets the not-found answer and 01; 02 asks for a human, and with none online 03 leaves a message. */
@RunWith(RobolectricTestRunner.class)
public class RobotRoutingTest {

    @Test
    public void noMatchOffersDefaultsAndNoAgentOffersLeavingAMessage() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        // c1_support has no robot, and its agent never signs in during the tests
        final KFChatActivity chat = ChatScreen.open(host, "support", 0, null, false, true).get();

        host.until("the robot's greeting", 10000, () -> ChatScreen.rows(chat).size() == 1);
        ChatScreen.say(chat, "hello?");
        // A count of 3 means the greeting, the visitor's hello? and the no-answer reply.
        host.until("the answer", 10000, () -> ChatScreen.rows(chat).size() == 3);
        ChatScreen.tap(ChatScreen.rowText(chat, 2), "Robot route human service");
        // Tapping option 02 adds the tapped text as row 4 and the no-agent reply as row 5.
        host.until("the workgroup's answer", 10000, () -> ChatScreen.rows(chat).size() == 5);
        assertEquals(Arrays.asList(
                "robot_message:Robot not set\n\n02:Robot route human service",
                "hello?",
                "robot_message:Robot no answer found\n\n01:Robot get default\n\n02:Robot route human service",
                "Robot is routing human service",
                "robot_message:Robot no agent available\n\n01:Robot get default\n\n03:Robot leave message"),
                ChatScreen.rows(chat));

        ChatScreen.tap(ChatScreen.rowText(chat, 4), "Robot leave message");
        // The leave-message option opens an activity instead of adding a row, and
        // getNextStartedActivity reads the intent Robolectric recorded.
        assertEquals(KFLeaveMessageActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }
}
