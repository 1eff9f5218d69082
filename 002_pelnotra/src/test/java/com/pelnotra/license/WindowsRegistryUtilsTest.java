package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * WindowsRegistryUtils with reg.exe's stand-in of stubs/ on the PATH.
 */
public class WindowsRegistryUtilsTest {

    private static final String KEY = "HKEY_CURRENT_USER\\Software\\FLEXlm License Manager";

    @Test
    public void whatIsAddedIsQueriedUntilDeleted() throws Exception {
        WindowsRegistryUtils.addValue(KEY, "MES_LICENSE_FILE", "27000@localhost;C:\\licenses");
        WindowsRegistryUtils.addValue(KEY + "\\Tools", "MXAM", "4.10.2");
        assertEquals("27000@localhost;C:\\licenses", WindowsRegistryUtils.queryValue(KEY, "MES_LICENSE_FILE"));
        assertEquals(Collections.singletonMap("MES_LICENSE_FILE", "27000@localhost;C:\\licenses"),
                WindowsRegistryUtils.queryValues(KEY));
        List<String> keys = WindowsRegistryUtils.queryKeys(KEY);
        assertEquals(1, keys.size());
        assertTrue(keys.get(0), keys.get(0).endsWith("Tools"));

        WindowsRegistryUtils.deleteValue(KEY, "MES_LICENSE_FILE");
        assertNull(WindowsRegistryUtils.queryValue(KEY, "MES_LICENSE_FILE"));
        assertNull(WindowsRegistryUtils.queryDefaultValue(KEY));
        assertNull(WindowsRegistryUtils.getCommonAppData());
    }
}
