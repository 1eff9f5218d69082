/*
 * Tests LismoSettings against lismo.config files in a temporary home: a local config under a tool
 * folder and a global one in the hidden folder of the home. Each test writes the files it needs,
 * builds LismoSettings on the local path, and checks which file the values come from, which file
 * gets created or restored, and what isValidConfiguration accepts. user.home is swapped before
 * each test and restored after it, so the global path resolves inside the temporary folder.
 */
package com.pelnotra.lismo3_0.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LismoSettings and the lismo.config files behind it, in a home folder of the test's, where the
 * global configuration is ~/.mes/lismo/lismo.config.
 */
public class LismoSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;
    private File global;
    private File local;

    @Before
    public void useTestHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        // Only the paths are set here; neither file exists until a test writes it.
        global = new File(folder.getRoot(), ".mes/lismo/lismo.config");
        local = new File(folder.getRoot(), "tool/lismo/lismo.config");
        // The local folder exists in every test, so what the tests exercise is a missing local
        // file, not a missing folder.
        local.getParentFile().mkdirs();
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void aUsableLocalConfigIsReadSetAndSaved() throws Exception {
        write(local, "license_server_id=27000@localhost\n");
        LismoSettings settings = new LismoSettings(local.getPath());
        assertEquals("27000@localhost", settings.getLicenseServerIds());
        settings.setLicenseServerIds("27001@localhost");
        settings.setLicenseFilePath("/opt/licenses");
        // A local file with a server id counts as usable, so the save goes to that file and the
        // global file is never created.
        settings.saveConfigToFile();

        LismoSettings reread = new LismoSettings(local.getPath());
        assertEquals("27001@localhost", reread.getLicenseServerIds());
        assertEquals("/opt/licenses", reread.getLicenseFilePaths());
        assertFalse(global.exists());
    }

    @Test
    public void aMissingLocalConfigIsCreatedAndTheGlobalOneUsed() throws Exception {
        write(global, "license_server_id=27000@global\n");
        // With the local file absent, the constructor creates it but reads the global values;
        // after the save, a new instance on the same path sees the saved value.
        LismoSettings settings = new LismoSettings(local.getPath());
        assertTrue(local.isFile());
        assertEquals("27000@global", settings.getLicenseServerIds());
        settings.setLicenseServerIds("27001@global");
        settings.saveConfigToFile();
        assertEquals("27001@global", new LismoSettings(local.getPath()).getLicenseServerIds());
    }

    @Test
    public void theGlobalConfigIsRestoredFromVersion30OnlyWhenMissing() throws Exception {
        // Only the older 3.0 file exists. Its values are read, and the global file appears at its
        // path.
        write(new File(global.getParentFile(), "3.0/lismo.config"), "license_server_id=27000@old\n");
        assertEquals("27000@old", new LismoSettings(local.getPath()).getLicenseServerIds());
        assertTrue(global.isFile());

        // Once the global file exists it is read as it is, and the older file no longer decides
        // the values.
        write(global, "license_server_id=27000@new\n");
        assertEquals("27000@new", new LismoSettings(local.getPath()).getLicenseServerIds());
    }

    @Test
    public void aValidConfigNamesALicenseFileAFolderHoldingOneOrAServer() throws Exception {
        File licenses = folder.newFolder("licenses");
        // A file that does not exist is never valid.
        assertFalse(LismoSettings.isValidConfiguration(local));
        assertValid(false, "license_server_id=\nlicense_file_dir=\n");
        assertValid(true, "license_server_id=27000@localhost\n");
        // A folder with no license file in it is not enough.
        assertValid(false, "license_file_dir=" + licenses + "\n");
        File license = new File(licenses, "mxam.lic");
        write(license, "FEATURE MXAM\n");
        assertValid(true, "license_file_dir=" + licenses + "\n");
        // The path may hold several entries split by the platform path separator. One good entry,
        // here a license file named directly, makes the whole configuration valid even when
        // another entry is missing.
        assertValid(true, "license_file_dir=/missing" + File.pathSeparator + license + "\n");
    }

    @Test
    public void theLicensePathIsNormalisedWhenLoaded() throws Exception {
        write(local, "license_server_id=27000@localhost\nlicense_file_dir=/opt//licenses/\n");
        // Doubled and trailing separators are removed on load.
        assertEquals("/opt/licenses", new LismoSettings(local.getPath()).getLicenseFilePaths());
    }

    private void assertValid(boolean valid, String config) throws IOException {
        write(local, config);
        // The config text is the assertion message, so a failure shows which case broke.
        assertEquals(config, valid, LismoSettings.isValidConfiguration(local));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
