/*
 * Exercises the sales robot. Its welcome lists numbered questions, tapping one yields its answer,
 * and typed text yields matching questions. Robot rows carry the robot_message prefix, with
 * options as id:text separated by blank lines. The test then rates question 11 with 5 through
 * KFAPIs.robotRateAnswer. It confirms on disk that the server stored a record holding this
 * visitor's JID, that question id and that rate.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** the sales robot greets with its questions, answers a tapped one and typed text, and takes a rate. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {

    @Test
    public void robotWelcomesAnswersAndTakesARate() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        final KFChatActivity chat = ChatScreen.open(host, "sales", 0, null, false, true).get();

        host.until("the welcome", 10000, () -> ChatScreen.rows(chat).size() == 1);
        ChatScreen.tap(ChatScreen.rowText(chat, 0), "How do I pay?");
        // Each exchange adds two rows: the tapped question and its answer take the count from 1 to
        // 3, and the typed text and its answer take it to 5.
        host.until("the answer", 10000, () -> ChatScreen.rows(chat).size() == 3);
        ChatScreen.say(chat, "how can I track it");
        host.until("the typed match", 10000, () -> ChatScreen.rows(chat).size() == 5);
        assertEquals(Arrays.asList(
                "robot_message:Hello, I am the sales robot. Tap a question or type your own."
                        + "\n\n11:How do I pay?\n\n12:When will my order arrive?\n\n02:Robot route human service",
                "How do I pay?",
                "robot_message:You can pay by card when you check out.\n\n13:Is card payment safe?",
                "how can I track it",
                "robot_message:Robot founded answers\n\n14:How do I track my order?\n\n02:Robot route human service"),
                ChatScreen.rows(chat));
        // Stored row 2, the answer to the tapped question, must be attributed to the robot's name.
        assertEquals(KFConstants.ZALTETRO_ROBOT_NAME, KFMessageHelper.getMessages("c1_sales", 0, 10).get(2).getAgentname());

        KFAPIs.robotRateAnswer("c1_sales", "11", "5", host.app);
        // The JID is matched as a quoted value starting with the username and ending at @, so the
        // search only hits a value that begins with this visitor's name.
        final String visitor = "\"" + KFAPIs.getUsername(host.app) + "@";
        host.until("the rate at the stand-in", 10000, () -> rates().contains(visitor));
        // Cuts out the record around the visitor. lastIndexOf searches back from the JID to the
        // opening brace, and the next closing brace ends the record, so both the questionid and
        // rate entries must lie inside that one pair of braces.
        String rate = rates().substring(rates().lastIndexOf("{", rates().indexOf(visitor)));
        rate = rate.substring(0, rate.indexOf("}"));
        assertTrue(rate, rate.contains("[\"questionid\"] = \"11\";") && rate.contains("[\"rate\"] = \"5\";"));
    }

    /** The robot rates of c1_sales that the stand-in stored. */
    static String rates() throws Exception {
        // A missing file gives an empty string, so the polling keeps waiting instead of throwing.
        File file = new File(Host.DATA, "prosody-data/robot%2exmpp%2esupport%2ddesk%2eexample/robot_rates/c1%5fsales.dat");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
