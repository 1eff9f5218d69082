/*
 * Tests how ToolLicenseInformation lists the tool installations found under the user's home.
 * Before each test, user.home is pointed at a temporary folder that holds three versioned
 * installations and one folder without a version; after each test the real home is restored, so
 * each test sees only that tree. The tests check the order and labels of the keys, the config file
 * each key maps to, and which installation counts as the current tool.
 */
package com.pelnotra.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scan of ~/MES for tool installations, in a home folder of the test's.
 */
public class ToolLicenseInformationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;

    @Before
    public void createInstallations() throws Exception {
        userHome = System.getProperty("user.home");
        // The expected files sit under the temporary root, so the scan takes its paths from
        // user.home; the property must be switched before any ToolLicenseInformation is built.
        System.setProperty("user.home", folder.getRoot().getPath());
        folder.newFolder("MES", "MXAM", "4_10_2", "lismo");
        // Same tool folder in lower case. The expected keys list both installations under one
        // upper-case name, with the underscores of the version folder turned into dots.
        folder.newFolder("MES", "mxam", "4_9_5", "lismo");
        folder.newFolder("MES", "Other", "1_0", "lismo");
        // This folder has no lismo subfolder and no version, and the expected key list has no
        // entry for it.
        folder.newFolder("MES", "MXAM", "notes");
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void toolsAreListedAfterTheCentralConfigurationByDescendingVersion() {
        ToolLicenseInformation information = new ToolLicenseInformation(null);
        // Versions sort by number, not as text: 4.10.2 comes before 4.9.5 because 10 > 9. The
        // folder named Other shows up under a generic tool label.
        assertEquals(Arrays.asList("Central Configuration", "MXAM [4.10.2]", "MXAM [4.9.5]", "MES TOOL [1.0]"),
                information.getAllKeys());
        assertEquals(new File(folder.getRoot(), ".mes/lismo/lismo.config"),
                information.getToolInformation("Central Configuration").configFile);
        assertEquals(new File(folder.getRoot(), "MES/Other/1_0/lismo/lismo.config"),
                information.getToolInformation("MES TOOL [1.0]").configFile);
        assertNull(information.getCurrentUserDirToolInformation());
    }

    @Test
    public void theUserDirIsTheCurrentToolAndListedSecond() {
        File userDir = new File(folder.getRoot(), "MES/mxam/4_9_5");
        ToolLicenseInformation information = new ToolLicenseInformation(userDir);
        assertEquals(Arrays.asList("Central Configuration", "MXAM [4.9.5] (current tool)", "MXAM [4.10.2]", "MES TOOL [1.0]"),
                information.getAllKeys());
        assertEquals(userDir, information.getCurrentUserDirToolInformation().toolVersionFile);
        // Any key that ends in the current-tool suffix is expected to return the selected entry,
        // whatever text comes before the suffix.
        assertSame(information.getCurrentSelectedToolInformation(), information.getToolInformation("x (current tool)"));
    }

    @Test
    public void theToolInstalledWhereTheLicenseManagerRunsIsTheCurrentTool() throws Exception {
        // The code source of the class, either its class folder or its jar. Its parent is written
        // into profiles.ini as installation_path, so the installation that names this path is
        // expected to become the current tool even though no user dir is given.
        File location = new File(LicenseManagerUI.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        Files.write(new File(folder.getRoot(), "MES/MXAM/4_10_2/profiles.ini").toPath(),
                ("installation_path=" + location.getParent() + "\nversion=4.10.2\n").getBytes(StandardCharsets.UTF_8));
        ToolLicenseInformation information = new ToolLicenseInformation(null);
        assertEquals("MXAM [4.10.2] (current tool)", information.getAllKeys().get(1));
        assertEquals("4.10.2", information.getCurrentUserDirToolInformation().version);
    }
}
