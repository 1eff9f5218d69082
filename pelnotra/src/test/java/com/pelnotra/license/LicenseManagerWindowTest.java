/*
 * Opens the License Manager's window in this JVM through its main method, finds the frame by title
 * and its fields by tooltip, and drives it. Each test runs on a fresh window that is disposed
 * afterwards. Component calls run on the event dispatch thread through onEdt, clicks that open a
 * modal dialog are queued with invokeLater, and waitUntil covers results that arrive later. The
 * installations are written once before all tests into the real user.home, so a test that changes
 * one must restore it. Saving the environment entry runs in a child JVM, because it ends the JVM.
 */
package com.pelnotra.license;

import static com.pelnotra.license.SwingDriver.button;
import static com.pelnotra.license.SwingDriver.byTooltip;
import static com.pelnotra.license.SwingDriver.clickInDialog;
import static com.pelnotra.license.SwingDriver.onEdt;
import static com.pelnotra.license.SwingDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The License Manager's window, started by its main method as a user starts it, under a display
 * (Xvfb in CI). The home folder is the test JVM's, with two MXAM installations under ~/MES.
 */
public class LicenseManagerWindowTest {

    /**
     * The real home of the test JVM, which the window reads, unlike the temporary folder of the
     * rule.
     */
    private static final File HOME = new File(System.getProperty("user.home"));
    private static final File LICENSE = new File(HOME, "licenses/mxam.lic");
    private static final File TOOL = new File(HOME, "MES/MXAM/4_10_2");
    private static final File OTHER_TOOL = new File(HOME, "MES/MXAM/4_9_5");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JFrame frame;
    private JTextField serverField;
    private JTextField licenseField;
    private JTextArea output;

    /**
     * Both installations point at the same licence file. The first has a profiles.ini version and
     * an installation path that does not exist. The second has no version and uses the home
     * folder, which exists, as its installation path.
     */
    @BeforeClass
    public static void createInstallations() throws Exception {
        write(LICENSE, "FEATURE MXAM MES 4.0 permanent uncounted HOSTID=ANY SIGN=0\n");
        write(new File(TOOL, "lismo/lismo.config"), "license_file_dir=" + LICENSE + "\nlicense_server_id=\n");
        write(new File(TOOL, "profiles.ini"), "installation_path=/opt/mxam-4.10.2\nversion=4.10.2\n");
        write(new File(OTHER_TOOL, "lismo/lismo.config"), "license_file_dir=" + LICENSE + "\nlicense_server_id=\n");
        write(new File(OTHER_TOOL, "profiles.ini"), "installation_path=" + HOME + "\n");
    }

    @Before
    public void open() throws Exception {
        // main returns once the window is started; SwingDriver.frame then finds it by title.
        LicenseManagerUI.main(new String[0]);
        frame = SwingDriver.frame("MES License Manager");
        serverField = byTooltip(frame, JTextField.class, "Enter the port number");
        licenseField = byTooltip(frame, JTextField.class, "Enter the path to the license file");
        output = byTooltip(frame, JTextArea.class, "Double click to copy this output");
    }

    @After
    public void close() throws Exception {
        // Disposed on the event dispatch thread so the next test's main call starts a new frame.
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    public void hostIdsAreShownAndADoubleClickCopiesThem() throws Exception {
        JTextArea hostIds = byTooltip(frame, JTextArea.class, "Here you see all available host ids");
        // The ids arrive asynchronously from lmutil, so the test waits for text before checking
        // it.
        waitUntil(() -> !hostIds.getText().isEmpty());
        for (String id : hostIds.getText().split(System.lineSeparator())) {
            // Every line must be exactly 12 lowercase hex digits.
            assertTrue(id, id.matches("[0-9a-f]{12}"));
        }
        onEdt(() -> {
            doubleClick(hostIds);
            return null;
        });
        assertEquals("List of Host ids copied into Clipboard.", output.getText());
        // The clipboard must hold the area's whole text.
        assertEquals(hostIds.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void advancedShowsTheToolsAndChoosingOneLoadsItsConfig() throws Exception {
        JComboBox<?> tools = showAdvanced();
        // The first entry is the central config, then one per installation. The second shows 4.9.5
        // although its profiles.ini names no version, so the version comes from the folder name
        // 4_9_5.
        assertEquals("Central Configuration", tools.getItemAt(0));
        assertEquals("MXAM [4.10.2]", tools.getItemAt(1));
        assertEquals("MXAM [4.9.5]", tools.getItemAt(2));
        choose(tools, "MXAM [4.10.2]");
        assertEquals(LICENSE.getPath(), licenseField.getText());
        assertEquals(TOOL.getPath(), byTooltip(frame, JTextField.class, TOOL.getPath()).getText());
        // An installation path that does not exist is shown after the "(not existing) " prefix,
        // and its tooltip carries the same prefix.
        assertEquals("/opt/mxam-4.10.2", new File(byTooltip(frame, JTextField.class, "(not existing) ").getText()
                .substring("(not existing) ".length())).getPath());

        File otherConfig = new File(OTHER_TOOL, "lismo/lismo.config");
        byte[] otherSettings = Files.readAllBytes(otherConfig.toPath());
        try {
            // The config is swapped for one with only a comment line, so choosing the tool must
            // clear the licence field. The finally block restores it because other tests rely on
            // it.
            write(otherConfig, "# no licence settings yet\n");
            choose(tools, "MXAM [4.9.5]");
            assertEquals("", licenseField.getText());
        } finally {
            Files.write(otherConfig.toPath(), otherSettings);
        }
    }

    @Test
    public void typingALicensePathSaysWhetherItHoldsALicense() throws Exception {
        choose(showAdvanced(), "MXAM [4.10.2]");
        // A missing file yields the warning; the licence's folder is accepted because it holds
        // mxam.lic.
        type(licenseField, LICENSE.getParent() + "/missing.lic");
        assertTrue(output.getText(), output.getText().startsWith("Warning: Invalid MES license file or directory"));
        type(licenseField, LICENSE.getParent());
        assertEquals("Found a valid MES license at the given location.", output.getText());
    }

    @Test
    public void browseOpensTheChooserAndTakesTheChosenFile() throws Exception {
        // Queued, not run through onEdt, because the chooser is modal and would block onEdt until
        // it closed.
        EventQueue.invokeLater(() -> button(frame, "Browse...").doClick());
        JDialog dialog = SwingDriver.window(JDialog.class, d -> SwingDriver.find(d, JFileChooser.class, c -> true) != null);
        onEdt(() -> {
            JFileChooser chooser = SwingDriver.find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(LICENSE);
            chooser.approveSelection();
            return null;
        });
        // The field is filled after the chooser closes, so the test waits for it.
        waitUntil(() -> LICENSE.getPath().equals(licenseField.getText()));
    }

    @Test
    public void testServerShowsTheServersAnswer() throws Exception {
        onEdt(() -> {
            serverField.setText("");
            button(frame, "Test Server").doClick();
            return null;
        });
        // An empty server field is answered at once without contacting a server.
        assertEquals("No license server configured.", output.getText());
        onEdt(() -> {
            serverField.setText("27000@localhost");
            button(frame, "Test Server").doClick();
            return null;
        });
        // With a server set, the answer comes back later, so the test waits for it.
        waitUntil(() -> output.getText().startsWith("Error connecting to server '27000@localhost'. Flexera message:"));
    }

    @Test
    public void saveWritesTheConfigAndRevertRestoresTheFields() throws Exception {
        choose(showAdvanced(), "MXAM [4.9.5]");
        File config = new File(OTHER_TOOL, "lismo/lismo.config");
        onEdt(() -> {
            button(frame, "Save").doClick();
            return null;
        });
        // Saving unchanged values writes nothing and says so.
        assertEquals("No values have been changed.", output.getText());

        onEdt(() -> {
            serverField.setText("27003@localhost");
            button(frame, "Save").doClick();
            return null;
        });
        assertEquals("27003@localhost", LicenseManagerOptionsTest.load(config).getProperty("license_server_id"));

        // Revert goes back to the last saved value, 27003@localhost, not to the value loaded
        // before that save.
        type(serverField, "27004@localhost");
        onEdt(() -> {
            button(frame, "Revert").doClick();
            return null;
        });
        assertEquals("27003@localhost", serverField.getText());
        assertEquals("Your changes have been reverted.", output.getText());
    }

    @Test
    public void saveAsksFirstWhenAPathIsInvalidAndNoServerIsSet() throws Exception {
        choose(showAdvanced(), "MXAM [4.9.5]");
        File config = new File(OTHER_TOOL, "lismo/lismo.config");
        String before = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        onEdt(() -> {
            serverField.setText("");
            licenseField.setText(LICENSE.getParent() + "/missing.lic");
            return null;
        });
        // Queued because the question is a modal dialog; clickInDialog answers it from the test
        // thread.
        EventQueue.invokeLater(() -> button(frame, "Save").doClick());
        clickInDialog("No");
        // An empty onEdt call waits until the event dispatch thread has finished the Save click,
        // so the file is compared only after any write.
        onEdt(() -> null);
        assertEquals(before, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aLicensePathHoldsALicenseLineInAFileOrInALicFileOfAFolder() throws Exception {
        choose(showAdvanced(), "MXAM [4.9.5]");
        File licenses = folder.newFolder("licenses");
        // A folder that holds only a .txt file does not count as a licence location.
        write(new File(licenses, "mxam.txt"), "FEATURE MXAM MES 4.0\n");
        assertLicensePath(false, licenses.getPath());
        // A .lic file in the folder counts, even with a comment line before an INCREMENT line.
        write(new File(licenses, "mxam.lic"), "# MXAM\nINCREMENT MXAM MES 4.0\n");
        assertLicensePath(true, licenses.getPath());
        // A file named directly counts whatever its extension, when it has a USE_SERVER line.
        write(new File(licenses, "server.dat"), "USE_SERVER\n");
        assertLicensePath(true, licenses.getPath() + "/server.dat");
        // A SERVER line alone is not a licence.
        write(new File(licenses, "server.lic"), "SERVER this_host ANY\n");
        assertLicensePath(false, licenses.getPath() + "/server.lic");
        // A relative path is expected to be accepted as well.
        assertLicensePath(true, "licenses/mxam.lic");
    }

    @Test
    public void serversAreSavedTrimmedAndOnceAndCentralPathsAbsolute() throws Exception {
        choose(showAdvanced(), "MXAM [4.9.5]");
        String p = File.pathSeparator;
        onEdt(() -> {
            // Within a path-separator group, commas and surrounding spaces are trimmed. The
            // duplicate 28000@c group, once with a leading and once with a trailing space, is kept
            // only once.
            serverField.setText(" 27000@a , 27000@b " + p + " 28000@c" + p + "28000@c ");
            button(frame, "Save").doClick();
            return null;
        });
        File config = new File(OTHER_TOOL, "lismo/lismo.config");
        assertEquals("27000@a,27000@b" + p + "28000@c", LicenseManagerOptionsTest.load(config).getProperty("license_server_id"));

        choose(byTooltip(frame, JComboBox.class, "Choose an MES tool."), "Central Configuration");
        onEdt(() -> {
            serverField.setText("27000@localhost");
            licenseField.setText("licenses");
            button(frame, "Save").doClick();
            return null;
        });
        File central = new File(HOME, ".mes/lismo/lismo.config");
        // In the central config, the relative path "licenses" is saved as an absolute path
        // resolved against the working folder of this JVM.
        assertEquals(new File("licenses").getAbsolutePath(), LicenseManagerOptionsTest.load(central).getProperty("license_file_dir"));
    }

    @Test
    public void savingTheEnvironmentVariableAsksAndWritesFlexlmrc() throws Exception {
        File flexlmrc = new File(folder.getRoot(), ".flexlmrc");
        write(flexlmrc, "MES_LICENSE_FILE=27000@localhost\n");
        // The child's home is the temporary folder, so its .flexlmrc is the file written above.
        // ChildJvm strips the licence variables, so that file is the only source of
        // MES_LICENSE_FILE.
        ChildJvm run = ChildJvm.run(folder.getRoot(), Collections.<String, String>emptyMap(),
                SaveEnvironmentVariable.class.getName(), "27005@localhost");
        assertEquals(run.err, 0, run.exitCode);
        // Whatever the child printed first must be the entry the window preselects when the
        // setting comes from the environment.
        assertEquals(LicenseManagerUI.MES_ENVIRONMENT_VARIABLE_CONFIG, run.out.trim());
        assertEquals("27005@localhost", LicenseManagerOptionsTest.load(flexlmrc).getProperty("MES_LICENSE_FILE"));
    }

    @Test
    public void closeClosesTheWindow() throws Exception {
        onEdt(() -> {
            button(frame, "Close").doClick();
            return null;
        });
        assertFalse(frame.isDisplayable());
    }

    private void assertLicensePath(boolean valid, String path) throws Exception {
        type(licenseField, path);
        // Valid means exactly this message is shown; the path serves as the assertion message.
        assertEquals(path, valid, "Found a valid MES license at the given location.".equals(output.getText()));
    }

    private JComboBox<?> showAdvanced() throws Exception {
        return onEdt(() -> {
            // The combo box is looked up in the same event dispatch task, right after the click
            // shows the advanced part.
            button(frame, "Advanced >>>").doClick();
            return byTooltip(frame, JComboBox.class, "Choose an MES tool.");
        });
    }

    private void choose(JComboBox<?> tools, String tool) throws Exception {
        onEdt(() -> {
            // Selecting the item fires the combo box's listeners, which load that tool's config
            // into the fields.
            tools.setSelectedItem(tool);
            return null;
        });
    }

    /**
     * Sets the text and sends the key release that the field listens to.
     */
    private void type(JTextComponent field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            // The listeners are called directly rather than through the event queue, so the
            // reaction has finished when onEdt returns.
            KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, 'x');
            for (KeyListener listener : field.getKeyListeners()) {
                listener.keyReleased(release);
            }
            return null;
        });
    }

    private static void doubleClick(JTextComponent area) {
        // A release with click count 2 at (5, 5) with the first button; only mouseReleased is
        // called on the area's listeners.
        MouseEvent release = new MouseEvent(area, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 2,
                false, MouseEvent.BUTTON1);
        for (MouseListener listener : area.getMouseListeners()) {
            listener.mouseReleased(release);
        }
    }

    /**
     * Started in a JVM of its own, since saving the environment entry ends the JVM: prints the
     * preselected entry, saves the server given and confirms.
     */
    public static class SaveEnvironmentVariable {
        public static void main(String[] args) throws Exception {
            LicenseManagerUI.main(new String[0]);
            JFrame frame = SwingDriver.frame("MES License Manager");
            // Prints the entry that the window preselects, for the parent test to compare.
            System.out.println(onEdt(() -> byTooltip(frame, JComboBox.class, "Choose an MES tool.").getSelectedItem()));
            onEdt(() -> {
                byTooltip(frame, JTextField.class, "Enter the port number").setText(args[0]);
                return null;
            });
            // Queued because the confirmation is modal; clickInDialog then presses OK on it.
            EventQueue.invokeLater(() -> button(frame, "Save").doClick());
            clickInDialog("OK");
            // Keeps main busy while the save ends the JVM; the parent's 60-second limit covers the
            // wait.
            Thread.sleep(20000);
        }
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, since the installations are written under ~/MES, which
        // need not exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
