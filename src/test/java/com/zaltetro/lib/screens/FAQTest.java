/*
 * Walks the FAQ screens against the server's data for c1_sales. KFAPIs.showFAQ starts
 * KFFAQActivity from a host screen, and its two sections arrive and are searched. Clicking a
 * section starts KFFAQDetailActivity with that section's id and title, and its questions expand to
 * answers and are searched. Each next screen is built from the intent the previous one started,
 * since Robolectric does not launch activities by itself.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** showFAQ lists c1_sales's sections and searches them; a section opens its questions, which expand to answers and are searched too. */
@RunWith(RobolectricTestRunner.class)
public class FAQTest {

    @Test
    public void sectionsThenQuestionsAndAnswers() throws Exception {
        final Host host = new Host(Screens.CONNECTION_CHANGED);
        Screens.signIn(host);
        Activity hostScreen = Screens.hostScreen();
        KFAPIs.showFAQ(hostScreen, "c1", "sales");
        KFFAQActivity faq = Robolectric.buildActivity(KFFAQActivity.class, Screens.started(hostScreen)).setup().get();
        final ListView sections = (ListView) Screens.view(faq, "zaltetro_faq_section_listview");
        // The sections come from the server, so the test waits for both before reading their
        // order.
        host.until("the sections", 10000, () -> sections.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Orders", "Payment"), titles(sections));

        EditText search = (EditText) Screens.view(faq, "zaltetro_faq_searchbar");
        search.setText("Pay");
        assertEquals(Arrays.asList("Payment"), titles(sections));
        search.setText("");
        assertEquals(Arrays.asList("Orders", "Payment"), titles(sections));

        // Row 0 is "Orders", per the order asserted above.
        sections.getAdapter().getView(0, null, sections).performClick();
        Intent opened = Screens.started(faq);
        assertEquals("101", opened.getStringExtra("id"));
        KFFAQDetailActivity detail = Robolectric.buildActivity(KFFAQDetailActivity.class, opened).setup().get();
        assertEquals("Orders", ((TextView) Screens.view(detail, "zaltetro_titlebar_title_textview")).getText().toString());
        final ExpandableListView items = (ExpandableListView) Screens.view(detail, "zaltetro_faq_section_item_listview");
        host.until("the questions", 10000, () -> items.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("How do I place an order?", items.getExpandableListAdapter().getGroup(0));
        items.expandGroup(1);
        assertTrue(items.isGroupExpanded(1));
        // With group 1 expanded, the flat adapter holds the two questions plus one answer:
        // question 0 at 0, question 1 at 1 and its answer at 2.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Yes, until it is shipped: open My orders and press Change.", items.getAdapter().getItem(2));

        ((EditText) Screens.view(detail, "zaltetro_faq_searchbar")).setText("Buy");
        // "Buy" appears nowhere in the kept question's text, so it matches through its answer.
        assertEquals(1, items.getExpandableListAdapter().getGroupCount());
        assertEquals("How do I place an order?", items.getExpandableListAdapter().getGroup(0));
    }

    /**
     * Section adapters hold KFFAQSectionEntity items whose title comes from getSection.
     * FAQSearchRuleTest reuses this helper.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((KFFAQSectionEntity) list.getAdapter().getItem(i)).getSection());
        }
        return titles;
    }
}
