/*
 * Checks the expected behaviour of JavaUtilities' StringSplitter and StringJoiner on empty parts,
 * whitespace, duplicates and null input.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;

import com.pelnotra.license.JavaUtilities.StringJoiner;
import com.pelnotra.license.JavaUtilities.StringSplitter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JavaUtilitiesTest {

    @Test
    public void splittingDropsEmptyPartsAndOptionallyTrimsAndRepeats() {
        // Empty parts are dropped, surrounding whitespace is kept, and untrimmed parts are all
        // kept.
        assertEquals(Arrays.asList(" a ", " b ", " a"), new StringSplitter(",").split(" a ,, b , a"));
        // After trimming, " a " and "a" are both "a" and it appears once, and the blank last part
        // vanishes.
        assertEquals(Arrays.asList("a", "b"), new StringSplitter(",").withTrim().withUniqueHandling().split(" a ,, b ,a, "));
        assertEquals(Collections.emptyList(), new StringSplitter(",").split(null));
    }

    @Test
    public void joiningPutsTheDelimiterBetweenElementsOnly() {
        assertEquals("a,,b", new StringJoiner(",").join(Arrays.asList("a", "", "b")));
        // A leading empty element adds no delimiter, yet an empty one in the middle does, as in
        // "a,,b" above.
        assertEquals("a", new StringJoiner(",").join(Arrays.asList("", "a")));
        assertEquals("", new StringJoiner(",").join(null));
    }
}
