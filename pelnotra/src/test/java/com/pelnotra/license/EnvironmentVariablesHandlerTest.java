/*
 * Runs the License Manager's -testActiveLicenseConfig in a child JVM whose home holds a written
 * .flexlmrc and whose environment holds at most one licence variable. Since nothing answers at the
 * addresses, the printed connection error names the setting that won. It also checks the two
 * parsers that split a mixed value into servers and files.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which licence setting is active: environment variables and ~/.flexlmrc, read by
 * -testActiveLicenseConfig in a JVM of its own with the variables given.
 */
public class EnvironmentVariablesHandlerTest {

    /**
     * The platform's path separator, ':' on Unix and ';' on Windows, which separates entries in
     * these values.
     */
    private static final String P = File.pathSeparator;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mesLicenseFileComesFirstAndTheEnvironmentBeforeFlexlmrc() throws Exception {
        // With no variable set, the file's LM_LICENSE_FILE is used.
        assertActive("29000@rc", "LM_LICENSE_FILE=29000@rc", null, null);
        // An environment MES_LICENSE_FILE beats the file's LM_LICENSE_FILE.
        assertActive("28000@env", "LM_LICENSE_FILE=29000@rc", "MES_LICENSE_FILE", "28000@env");
        // A file MES_LICENSE_FILE beats an environment LM_LICENSE_FILE, so the variable's name
        // outranks where it is set.
        assertActive("29000@rc", "MES_LICENSE_FILE=29000@rc", "LM_LICENSE_FILE", "28000@env");
        // When both sources set MES_LICENSE_FILE, the environment's whole value is used.
        assertActive("28000@env" + P + "29000@rc", "MES_LICENSE_FILE=29000@rc", "MES_LICENSE_FILE", "28000@env" + P + "29000@rc");
    }

    @Test
    public void serversAndLicenseFilesAreToldApartByTheAt() {
        // Entries with an '@' are servers and the rest are licence paths; each result keeps its
        // entries in their original order, joined by P.
        String value = "27000@a" + P + "/opt/a.lic" + P + "27001@b" + P + "/opt/b";
        assertEquals("27000@a" + P + "27001@b", EnvironmentVariablesHandler.parseServerIPValues(value));
        assertEquals("/opt/a.lic" + P + "/opt/b", EnvironmentVariablesHandler.parseLicenseFileValues(value));
        // A value with no server yields the empty string.
        assertEquals("", EnvironmentVariablesHandler.parseServerIPValues("/opt/a.lic"));
    }

    private void assertActive(String expected, String flexlmrc, String variable, String value) throws Exception {
        // The child's user.home is this folder, so this is the ~/.flexlmrc it reads.
        Files.write(new File(folder.getRoot(), ".flexlmrc").toPath(), flexlmrc.getBytes(StandardCharsets.UTF_8));
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), variable == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap(variable, value), "-testActiveLicenseConfig");
        // Only the start of stdout is compared; the quoted part is the active setting as the child
        // resolved it.
        assertTrue(run.out, run.out.startsWith("Error connecting to server '" + expected + "'."));
    }
}
