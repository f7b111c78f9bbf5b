/*
 * Checks KFLeaveMessageActivity.isMobileNO directly, without building the screen. Each number in
 * the first list must pass and each in the second must fail. The number itself is the assertion
 * message, so a failure names the input.
 */
package com.zaltetro.lib.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The leave-message form's mobile rule: 11 digits starting 13, 14, 15 (not 154), 17 or 18, nothing else. */
@RunWith(RobolectricTestRunner.class)
public class MobileNumberRuleTest {

    @Test
    public void acceptsOnlyTheListedPrefixesWithElevenDigits() {
        for (String good : new String[] {"13812345678", "14712345678", "15012345678", "15912345678", "17012345678", "18912345678"}) {
            assertTrue(good, KFLeaveMessageActivity.isMobileNO(good));
        }
        // Rejections cover the 154, 16, 19 and 12 prefixes, ten and twelve digits, a country code,
        // spaces, a trailing letter and the empty string.
        for (String bad : new String[] {"15412345678", "16612345678", "19912345678", "12812345678", "1381234567", "138123456789",
                "+8613812345678", "138 1234 567", "1381234567a", ""}) {
            assertFalse(bad, KFLeaveMessageActivity.isMobileNO(bad));
        }
    }
}
