/*
 * Runs each License Manager command line in a child JVM whose home is a temporary folder and then
 * reads its exit code, its output and the config files it wrote. Helpers write config and profile
 * files at the paths the tool reads, creating parent folders. load is shared with the window test
 * to read the written files back as Properties.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The License Manager's command-line jobs, each in a JVM of its own since they end with
 * System.exit; the licence server and lmutil are the stand-ins of stubs/.
 */
public class LicenseManagerOptionsTest {

    /**
     * Passing no variables leaves the child with no licence variables at all, since ChildJvm
     * strips them.
     */
    private static final Map<String, String> NO_VARIABLES = Collections.emptyMap();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void helpPrintsTheUsage() throws Exception {
        // Exit code 0 and the usage text, which must mention -testCheckoutLicenses.
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-help");
        assertEquals(0, run.exitCode);
        assertTrue(run.out, run.out.contains("-testCheckoutLicenses"));
    }

    @Test
    public void anOptionWithoutItsValuePrintsTheErrorAndTheUsage() throws Exception {
        // The option needs a value; the error goes to stderr, the usage to stdout, and the exit
        // code is 255.
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-testLicenseConfig");
        assertEquals(255, run.exitCode);
        assertTrue(run.err, run.err.contains("Expected a value after parameter -testLicenseConfig"));
        assertTrue(run.out, run.out.contains("Usage:"));
    }

    @Test
    public void getConfigPathPrintsTheGlobalConfigFolder() throws Exception {
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-getConfigPath");
        assertEquals(0, run.exitCode);
        // The global config folder is .mes/lismo under the child's user.home.
        assertEquals(new File(folder.getRoot(), ".mes/lismo").getPath(), run.out.trim());
    }

    @Test
    public void licenseOptionsWriteTheCentralOrTheUserDirConfig() throws Exception {
        File home = folder.getRoot();
        // Both server arguments are stored in one property, joined by the path separator, and the
        // file setting is written empty.
        assertEquals(0, ChildJvm.licenseManager(home, NO_VARIABLES,
                "-licenseServer", "27000@localhost", "27001@localhost").exitCode);
        Properties central = load(new File(home, ".mes/lismo/lismo.config"));
        assertEquals("27000@localhost" + File.pathSeparator + "27001@localhost", central.getProperty("license_server_id"));
        assertEquals("", central.getProperty("license_file_dir"));

        File userDir = folder.newFolder("MES", "MXAM", "4_10_2");
        // With -userDir, the file goes to lismo/lismo.config inside that folder instead of the
        // central one.
        assertEquals(0, ChildJvm.licenseManager(home, NO_VARIABLES,
                "-licenseFile", "/opt/licenses/mxam.lic", "-userDir", userDir.getPath()).exitCode);
        assertEquals("/opt/licenses/mxam.lic", load(new File(userDir, "lismo/lismo.config")).getProperty("license_file_dir"));
    }

    @Test
    public void testLicenseConfigPrintsWhatTheServerAnswers() throws Exception {
        // A server that does not answer still yields exit code 0; the licence server's own status
        // message follows the connection error.
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-testLicenseConfig", "27000@localhost");
        assertEquals(0, run.exitCode);
        assertTrue(run.out, run.out.startsWith("Error connecting to server '27000@localhost'. Flexera message:"));
        assertTrue(run.out, run.out.contains("Error getting status: Cannot connect to license server system."));
    }

    @Test
    public void testActiveLicenseConfigTestsTheServersOfLismoConfig() throws Exception {
        writeCentralConfig("license_server_id=27000@localhost\nlicense_file_dir=");
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-testActiveLicenseConfig");
        assertEquals(0, run.exitCode);
        // The active setting is quoted with a trailing path separator after the server.
        assertTrue(run.out, run.out.startsWith("Error connecting to server '27000@localhost" + File.pathSeparator + "'."));
    }

    @Test
    public void testCheckoutLicensesFailsOnTheServersRefusal() throws Exception {
        writeCentralConfig("license_server_id=27000@localhost\nlicense_file_dir=");
        // A refused checkout exits with 255 and prints the feature, version 1.0 and the error code
        // on stderr.
        ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-testCheckoutLicenses");
        assertEquals(255, run.exitCode);
        assertTrue(run.err, run.err.contains("Feature:       MXAM\nVersion:       1.0\n"));
        assertTrue(run.err, run.err.contains("FlexNet Licensing error:-15,"));
    }

    @Test
    public void testCheckoutLicensesAsksForTheMajorVersionOfTheUserDirsTool() throws Exception {
        File userDir = folder.newFolder("MES", "MXAM", "4_3_1");
        write(new File(userDir, "lismo/lismo.config"), "license_server_id=27000@localhost\nlicense_file_dir=");
        // Each pair is the profiles.ini version and the version expected in the checkout. "4_3_1"
        // gives major 4, so 4.0 is requested. The version "4" alone gives 1.0, the same version
        // requested without -userDir.
        for (String[] versions : new String[][] { { "4_3_1", "4.0" }, { "4", "1.0" } }) {
            write(new File(userDir, "profiles.ini"), "version=" + versions[0]);
            ChildJvm run = ChildJvm.licenseManager(folder.getRoot(), NO_VARIABLES, "-testCheckoutLicenses", "-userDir",
                    userDir.getPath());
            assertEquals(255, run.exitCode);
            assertTrue(run.err, run.err.contains("Feature:       MXAM\nVersion:       " + versions[1] + "\n"));
        }
    }

    private void writeCentralConfig(String text) throws IOException {
        write(new File(folder.getRoot(), ".mes/lismo/lismo.config"), text);
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders, since the config paths lie in folders the child may not
        // have made yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a config file as Properties; used here and by LicenseManagerWindowTest to check what
     * was saved.
     */
    static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
