/*
 * Runs the command-line license checks selected in LicenseManagerCliParameters and ends the JVM
 * with exit code 0 on success or -1 on failure. A server test drives FlexeraInformation with
 * console implementations of its listener and informer, then parks the main thread until the
 * listener's hide call exits the process. A checkout test opens a Lismo session against the active
 * configuration and checks out two fixed features, tolerating listed FlexNet error codes. The
 * active configuration comes from the Flexera variable value when one is given, otherwise from the
 * user-directory or central Lismo config file.
 */
package com.pelnotra.license;

import com.pelnotra.lismo3_0.api.Lismo;
import com.pelnotra.lismo3_0.api.LismoSettings;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerTester {

    /**
     * Prefix of the FlexNet line in an exception message that decides whether a checkout failure
     * is fatal.
     */
    private static final String FLEXNET_OUTPUT_REGEXP = "FlexNet Licensing error:";

    /**
     * Captures the major and minor numbers, separated by '_' or '.', and allows anything after
     * them.
     */
    private static final String VERSION_REGEXP = "(\\d+)[_\\.](\\d+).*";
    private static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEXP);

    // Flexera error codes that do not make the test checkout fail
    private static final List<String> WHITELIST_ACCEPTED_FLEXERA_ERROR = Arrays.asList(
        "-4",
        "-24",
        "-35",
        "-87",
        "-194");

    private final ToolLicenseInformation licenseInformation;
    private final LicenseManagerCliParameters parameters;
    private String flexeraVariableValue;

    public LicenseServerTester(LicenseManagerCliParameters parameters, ToolLicenseInformation licenseInformation,
        String flexeraVariableValue) {
        this.parameters = parameters;
        this.licenseInformation = licenseInformation;
        this.flexeraVariableValue = flexeraVariableValue;
    }

    /**
     * Every requested handler ends the process, so only the first requested one in this order
     * actually runs.
     */
    public void testLicenseConfig() {
        handleTestLicenseConfig(parameters.getLicenseConfigForTest());
        handleTestActiveLicenseConfig(parameters.isTestActiveLicenseConfig());
        handleTestCheckoutLicenses(parameters.isTestCheckoutLicenses());
    }

    private void handleTestLicenseConfig(String licenseConfigForTest) {
        if (licenseConfigForTest == null || licenseConfigForTest.isEmpty()) {
            return;
        }

        testLicenseServer(licenseConfigForTest);
    }

    private void handleTestActiveLicenseConfig(boolean testActiveLicenseConfig) {
        if (!testActiveLicenseConfig) {
            return;
        }

        String activeLicenseConfig = getActiveLicenseConfig();
        if (activeLicenseConfig == null || activeLicenseConfig.isEmpty()) {
            System.out.println("No active license server configuration found for your license setup.");
            System.exit(-1);
        }

        testLicenseServer(activeLicenseConfig);
    }

    private void handleTestCheckoutLicenses(boolean testCheckoutLicenses) {
        if (!testCheckoutLicenses) {
            return;
        }

        String activeLicenseConfig = getActiveLicenseConfig();
        if (activeLicenseConfig == null || activeLicenseConfig.isEmpty()) {
            System.out.println("No active license server configuration found for your license setup.");
            System.exit(-1);
        }

        checkoutLicenseServer(activeLicenseConfig);
    }

    private String getActiveLicenseConfig() {
        // A non-null Flexera variable value wins even when empty; the calling handler then reports
        // no configuration and exits.
        String activeLicenseConfig = flexeraVariableValue;

        if (activeLicenseConfig != null) {
            return activeLicenseConfig;
        }

        LismoSettings lismoSettings = getNeededLismoSettings();
        // Joins servers and files with the platform path separator, e.g. "27000@host" and
        // "C:\lic.dat" become "27000@host;C:\lic.dat" on Windows.
        return lismoSettings.getLicenseServerIds() + File.pathSeparator + lismoSettings.getLicenseFilePaths();
    }

    private LismoSettings getNeededLismoSettings() {
        // The user-directory configuration takes precedence over the central one.
        ToolLicenseInformation.ToolInformation toolInformation = licenseInformation.getCurrentUserDirToolInformation();
        if (toolInformation == null) {
            toolInformation = licenseInformation.getCentralToolInformation();
        }

        File configFile = toolInformation.configFile;

        try {
            return new LismoSettings(configFile.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("Error while reading lismo settings from config file '" + configFile + "'.");
            e.printStackTrace();
            System.exit(-1);
            // Never reached after System.exit, but the compiler requires a return value.
            return null;
        }
    }

    private void checkoutLicenseServer(String activeLicenseConfig) {
        LismoSettings lismoSettings = getNeededLismoSettings();

        // The central config directory is passed whichever settings file was read above.
        String centralLismoConfigDir = licenseInformation.getCentralToolInformation().configFile.getParent();
        Lismo lismo = new Lismo("LICENSE_SERVER_TEST", Arrays.asList(lismoSettings.getLicenseServerIds(), lismoSettings.getLicenseFilePaths()),
            centralLismoConfigDir);

        try {
            // MXAM is requested at the major version of the user-directory tool, and MXAM_CAL
            // always at 1.0.
            lismo.checkout("MXAM", getMxamVersion());
            lismo.checkout("MXAM_CAL", "1.0");
            lismo.checkinAllLicenses();
        } catch (LismoException e) {
            // When the error is judged non-critical, handleLismoException returns and execution
            // continues to the success message.
            handleLismoException(e);
        }

        System.out.println("Test license checkout succeeded for " + activeLicenseConfig);
        System.exit(0);
    }

    private void handleLismoException(LismoException e) {
        Throwable cause = e.getCause();
        // Without a cause there is no FlexNet text to inspect, so every such failure is fatal.
        if (cause == null) {
            System.err.println(e.getMessage());
            System.exit(-1);
        }

        String causeMessage = cause.getMessage();
        if (containsCriticalError(causeMessage)) {
            System.err.println(causeMessage);
            System.exit(-1);
        }
    }

    private boolean containsCriticalError(String causeMessage) {
        // Only the first line starting with the FlexNet prefix is judged; a message without such a
        // line counts as non-critical.
        String[] lines = causeMessage.split("\n");
        for (String line : Arrays.asList(lines)) {
            if (line.startsWith(FLEXNET_OUTPUT_REGEXP)) {
                return isCritical(line);
            }
        }

        return false;
    }

    private boolean isCritical(String causeLine) {
        for (String acceptedFlexeraError : WHITELIST_ACCEPTED_FLEXERA_ERROR) {
            // The trailing comma anchors the code, so a line containing "-41," does not match the
            // listed "-4".
            if (causeLine.contains(acceptedFlexeraError + ",")) {
                return false;
            }
        }

        return true;
    }

    private String getMxamVersion() {
        ToolLicenseInformation.ToolInformation customizedToolInformation = licenseInformation.getCurrentUserDirToolInformation();
        if (customizedToolInformation == null) {
            return "1.0";
        }

        String origVersion = customizedToolInformation.version;
        Matcher matcher = VERSION_PATTERN.matcher(origVersion);
        // E.g. "4_2_1" or "4.2" give "4.0", while "4", which lacks a minor part, gives "1.0".
        return matcher.matches() ? matcher.group(1) + ".0" : "1.0";
    }

    private void testLicenseServer(String licenseServer) {
        try {
            // Console implementations replace the UI: results print to stdout and completion exits
            // the JVM.
            FlexeraInformation flexInfoWithCustomInformer = new FlexeraInformation(new SysoutProgressListener(), new SysOutLmUtilInformer());
            flexInfoWithCustomInformer.testLicenseServer(licenseServer);
        } catch (FlexeraInformation.LmUtilFileNotFoundException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }

        // Keeps the main thread alive while the watcher thread runs; the process ends through
        // System.exit in hideProgressBar.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class SysoutProgressListener implements FlexeraInformation.ProgressListener {

        @Override
        public void showProgressBar() {
            //no progress to show with sysout
        }

        @Override
        public void hideProgressBar() {
            // The exit code is 0 for any lmstat result, including error output.
            System.exit(0);
        }
    }

    private class SysOutLmUtilInformer implements FlexeraInformation.LmUtilInformer {

        @Override
        public void showHostIds(String hostids) {
            System.out.println(hostids);
        }

        @Override
        public void showResultOfTestServer(String testServerResult) {
            System.out.println(testServerResult);
        }
    }
}
