/*
 * Checks that WordChecker's shipped word list finds a listed word inside a sentence.
 */
package com.vallenix.merchant.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sensitive-word check that the description editors (job 14) run on the dealer's text. */
@RunWith(RobolectricTestRunner.class)
public class WordCheckerTest {

    @Test
    public void theCheckerKnowsTheShippedWordList() {
        // The match starts at index 5 with length 3, which is "走私车", so the "非" before it does not
        // make the text pass.
        WordChecker.CheckResult result = WordChecker.getInstance().check("车况好，非走私车");
        assertFalse(result.getOk());
        assertEquals(5, result.getOffset());
        assertEquals(3, result.getLen());
    }
}
