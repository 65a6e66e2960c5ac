/*
 * Checks that HashUtils.hashCompare gives opposite, non-zero results for two names swapped, and -1
 * for 李 against 王.
 */
package com.vallenix.merchant.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order of two names: by their first pinyin letter, and the same both ways round. */
@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {

    @Test
    public void namesWithTheSameFirstLetterCompareTheSameBothWays() {
        assertEquals(-HashUtils.hashCompare("王一", "吴二"), HashUtils.hashCompare("吴二", "王一"));
        // A signum magnitude of 1 means the two different names never compare as equal.
        assertEquals(1, Math.abs(Integer.signum(HashUtils.hashCompare("王一", "吴二"))));
        assertEquals(-1, HashUtils.hashCompare("李", "王"));
    }
}
