/*
 * Checks the ordering of ToolVersion. Labels of one tool compare their bracketed dotted numbers
 * field by field as integers, so a leading zero or text after the bracket changes neither equality
 * nor the hash code. Different tool names and single-number versions compare as text, and any
 * version sorts above null.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolVersionTest {

    @Test
    public void versionsOfOneToolCompareByNumber() {
        assertEquals(1, new ToolVersion("MXAM [4.10.2]").compareTo(new ToolVersion("MXAM [4.9.5]")));
        assertEquals(-1, new ToolVersion("MXAM [4.10.2]").compareTo(new ToolVersion("MXAM [4.10.12]")));
        assertTrue(new ToolVersion("MXAM [4.10.2]").equals(new ToolVersion("MXAM [04.10.2]")));
        assertEquals(new ToolVersion("MXAM [4.10.2]").hashCode(), new ToolVersion("MXAM [04.10.2] beta").hashCode());
    }

    @Test
    public void otherToolsAndOtherFormsCompareAsText() {
        assertEquals(-1, new ToolVersion("MTEST [9.0.0]").compareTo(new ToolVersion("MXAM [1.0.0]")));
        // A version without a dot is compared as text, so "10" sorts before "9".
        assertEquals(-1, new ToolVersion("MXAM [10]").compareTo(new ToolVersion("MXAM [9]")));
        assertEquals(1, new ToolVersion("MXAM [4.10.2]").compareTo(null));
    }
}
