/*
 * Tests the validation of Feature names and versions and its check of which requests a feature can
 * serve.
 */
package com.pelnotra.lismo3_0.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FeatureTest {

    @Test
    public void aFeatureNeedsANameAndANumericVersionOfAtMostTenCharacters() {
        // Rejected: a blank name, an empty version, a version containing a letter, and a version
        // of eleven characters.
        for (String[] wrong : new String[][] { { " ", "1.0" }, { "MXAM", "" }, { "MXAM", "1.0a" }, { "MXAM", "12345.67890" } }) {
            try {
                new Feature(wrong[0], wrong[1]);
                fail(wrong[0] + " " + wrong[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Surrounding spaces are trimmed before the checks, so this ten-character version passes.
        new Feature(" MXAM ", " 1234.56789 ");
    }

    @Test
    public void aFeatureServesItsNameUpToItsVersionByNumber() {
        Feature feature = new Feature("MXAM", "1.10");
        // Versions compare by decimal value: 1.10 equals 1.1 and lies below 1.9, so only 1.1 is
        // served. A null version matches any version, and another name never matches.
        assertTrue(feature.isCompatible("MXAM", "1.1"));
        assertTrue(feature.isCompatible("MXAM", null));
        assertFalse(feature.isCompatible("MXAM", "1.9"));
        assertFalse(feature.isCompatible("MXAM_CAL", "1.0"));
    }
}
