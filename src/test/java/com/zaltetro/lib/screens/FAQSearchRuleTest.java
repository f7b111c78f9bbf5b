/*
 * Pins the FAQ search rule without a server. Both screens are built from intents alone and fed by
 * broadcasting the same section and question actions they listen for. Section titles match
 * case-sensitively, and questions match on either their question or their answer text. Empty
 * search text restores every entry in arrival order.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The FAQ search: sections whose title holds the text, case-sensitively; questions whose question or answer holds it; empty text shows all. */
@RunWith(RobolectricTestRunner.class)
public class FAQSearchRuleTest {

    @Test
    public void sectionsMatchTheirTitleCaseSensitively() {
        KFFAQActivity faq = Robolectric.buildActivity(KFFAQActivity.class,
                new Intent().putExtra("comId", "c1").putExtra("workgroupname", "sales")).setup().get();
        // Titles double as ids. These three give "pay" and "Pay" one case-sensitive match each.
        for (String title : new String[] {"Payment", "pay later", "Orders"}) {
            arrive(new Intent("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED").putExtra("id", title).putExtra("content", title));
        }
        ListView sections = (ListView) Screens.view(faq, "zaltetro_faq_section_listview");
        EditText search = (EditText) Screens.view(faq, "zaltetro_faq_searchbar");
        // "pay" is inside "pay later" but not inside "Payment", whose P is upper case.
        search.setText("pay");
        assertEquals(Arrays.asList("pay later"), FAQTest.titles(sections));
        search.setText("Pay");
        assertEquals(Arrays.asList("Payment"), FAQTest.titles(sections));
        // Clearing the text brings back all three sections in the order they arrived.
        search.setText("");
        assertEquals(Arrays.asList("Payment", "pay later", "Orders"), FAQTest.titles(sections));
    }

    @Test
    public void questionsMatchTheirQuestionOrAnswer() {
        KFFAQDetailActivity detail = Robolectric.buildActivity(KFFAQDetailActivity.class,
                new Intent().putExtra("id", "9").putExtra("content", "Payment")).setup().get();
        arrive(new Intent("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED").putExtra("id", "1").putExtra("question", "How to pay?").putExtra("answer", "By card."));
        arrive(new Intent("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED").putExtra("id", "2").putExtra("question", "Delivery").putExtra("answer", "Pay on delivery."));
        ExpandableListAdapter items = ((ExpandableListView) Screens.view(detail, "zaltetro_faq_section_item_listview")).getExpandableListAdapter();
        EditText search = (EditText) Screens.view(detail, "zaltetro_faq_searchbar");
        search.setText("pay");
        assertEquals(Arrays.asList("How to pay?"), questions(items));
        // "Pay" misses "How to pay?" by case and finds "Delivery" only through its answer "Pay on
        // delivery.".
        search.setText("Pay");
        assertEquals(Arrays.asList("Delivery"), questions(items));
        // "card" appears only in the first question's answer, so this match also comes from the
        // answer.
        search.setText("card");
        assertEquals(Arrays.asList("How to pay?"), questions(items));
        search.setText("");
        assertEquals(Arrays.asList("How to pay?", "Delivery"), questions(items));
    }

    /**
     * sendBroadcast only queues delivery. Idling the main looper runs the receivers, so the entry
     * is listed before the next line runs.
     */
    static void arrive(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The adapter's groups are the question texts, read here in list order.
     */
    static List<String> questions(ExpandableListAdapter items) {
        List<String> questions = new ArrayList<String>();
        for (int i = 0; i < items.getGroupCount(); i++) {
            questions.add((String) items.getGroup(i));
        }
        return questions;
    }
}
