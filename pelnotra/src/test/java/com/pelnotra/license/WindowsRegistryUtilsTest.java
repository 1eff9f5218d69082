/*
 * Exercises WindowsRegistryUtils through the reg.exe found on the PATH. One test adds, queries and
 * deletes values under a per-user key and reads its subkeys and its default value. The other test
 * feeds findValues lines laid out like reg query output and checks which of them are accepted.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * WindowsRegistryUtils with reg.exe's stand-in of stubs/ on the PATH.
 */
public class WindowsRegistryUtilsTest {

    private static final String KEY = "HKEY_CURRENT_USER\\Software\\FLEXlm License Manager";

    @Test
    public void whatIsAddedIsQueriedUntilDeleted() throws Exception {
        WindowsRegistryUtils.addValue(KEY, "MES_LICENSE_FILE", "27000@localhost;C:\\licenses");
        // Written to a subkey, so queryValues on the parent must not show it, while queryKeys must
        // list the subkey.
        WindowsRegistryUtils.addValue(KEY + "\\Tools", "MXAM", "4.10.2");
        assertEquals("27000@localhost;C:\\licenses", WindowsRegistryUtils.queryValue(KEY, "MES_LICENSE_FILE"));
        assertEquals(Collections.singletonMap("MES_LICENSE_FILE", "27000@localhost;C:\\licenses"),
                WindowsRegistryUtils.queryValues(KEY));
        List<String> keys = WindowsRegistryUtils.queryKeys(KEY);
        assertEquals(1, keys.size());
        assertTrue(keys.get(0), keys.get(0).endsWith("Tools"));

        WindowsRegistryUtils.deleteValue(KEY, "MES_LICENSE_FILE");
        assertNull(WindowsRegistryUtils.queryValue(KEY, "MES_LICENSE_FILE"));
        // A key without a default value gives null, not an empty string.
        assertNull(WindowsRegistryUtils.queryDefaultValue(KEY));
        assertNull(WindowsRegistryUtils.getCommonAppData());

        // Sets the default value by calling reg.exe directly with /ve; exit code 0 means the write
        // succeeded.
        assertEquals(0, new ProcessBuilder("reg.exe", "add", KEY, "/ve", "/d", "C:\\licenses", "/f").start().waitFor());
        assertEquals("C:\\licenses", WindowsRegistryUtils.queryDefaultValue(KEY));
    }

    @Test
    public void onlyStringValuesWithPlainNamesAreRead() {
        // The first line is the key itself, as reg query prints it, and holds no value. Accepted
        // lines are indented by four spaces and split into name, REG_SZ and data on runs of spaces
        // or tabs. A missing data field gives the empty string, and names with spaces, brackets or
        // angle brackets are kept as they are.
        Map<String, String> values = WindowsRegistryUtils.findValues(Arrays.asList(
                KEY,
                "    MES_LICENSE_FILE    REG_SZ    27000@localhost",
                "    <NO NAME>\tREG_SZ\tdefault",
                "    (Default)    REG_SZ    current default",
                "    Empty    REG_SZ",
                "    Path    REG_EXPAND_SZ    %HOME%",
                "    a.b    REG_SZ    c",
                "  Short    REG_SZ    d"));
        // Three lines are left out: the REG_EXPAND_SZ value, the name containing a dot, and the
        // line indented by only two spaces.
        Map<String, String> expected = new HashMap<>();
        expected.put("MES_LICENSE_FILE", "27000@localhost");
        expected.put("<NO NAME>", "default");
        expected.put("(Default)", "current default");
        expected.put("Empty", "");
        assertEquals(expected, values);
    }
}
