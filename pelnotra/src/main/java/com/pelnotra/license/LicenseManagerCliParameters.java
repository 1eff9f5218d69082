/*
 * Holds the license manager's command-line options as fields that JCommander fills by reflection
 * from their @Parameter annotations; the rest of the program reads them only through the getters.
 * Each getter returns the field itself, so the lists are the same instances JCommander filled.
 */
package com.pelnotra.license;

import com.beust.jcommander.Parameter;

import java.util.ArrayList;
import java.util.List;

public class LicenseManagerCliParameters {

    @Parameter
    public List<String> parameters;

    /**
     * help = true makes JCommander skip its required-option checks when this flag is given.
     */
    @Parameter(names = { "-help", "-h", "-?" }, description = "Displays usage information", help = true)
    private boolean help = false;

    @Parameter(names = "-getConfigPath", description = "Get the global license config path in which the license manager will save the configurations.", required = false)
    private boolean getLicenseConfigPath;

    @Parameter(names = "-userDir", description = "Set the path to the user directory. Can be used when using a customized user directory.", required = false)
    private String userDir;

    /**
     * variableArity takes every following token up to the next option, so "-licenseServer 27000@a
     * 27001@b" yields two entries; the list starts empty, so the getter returns an empty list
     * rather than null when the option is absent.
     */
    @Parameter(names = "-licenseServer", description = "Set one or multiple license servers (with notation <port>@<adress>) to be used for this MXAM installation. If used with -userDir, the license setting for this user directory will be overridden instead.", variableArity = true, required = false)
    private List<String> licenseServers = new ArrayList<>();

    @Parameter(names = "-licenseFile", description = "Set one or multiple license files to be used for this MXAM installation. If used with -userDir, the license setting for this user directory will be overridden instead.", variableArity = true, required = false)
    private List<String> licenseFiles = new ArrayList<>();

    /**
     * Takes exactly one value; LicenseServerTester treats null or empty as not requested.
     */
    @Parameter(names = "-testLicenseConfig", description = "Test the connection to the given license server.", required = false)
    private String testLicenseConfig;

    @Parameter(names = "-testActiveLicenseConfig", description = "Test the connection to the license server that you have setup. Will print out the current license state for that server.", required = false)
    private boolean testActiveLicenseConfig;

    @Parameter(names = "-testCheckoutLicenses", description = "Test your current license setup by checking out the mandatory licenses for executing MXAM (MXAM, MXAM_CAL) from your license server.", required = false)
    private boolean testCheckoutLicenses;

    public boolean isHelp() {
        return help;
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    public String getUserDir() {
        return userDir;
    }

    public List<String> getLicenseServers() {
        return licenseServers;
    }

    public List<String> getLicenseFiles() {
        return licenseFiles;
    }

    public String getLicenseConfigForTest() {
        return testLicenseConfig;
    }

    public boolean isTestActiveLicenseConfig() {
        return testActiveLicenseConfig;
    }

    public boolean isTestCheckoutLicenses() {
        return testCheckoutLicenses;
    }

    public boolean isGetLicenseConfigPath() {
        return getLicenseConfigPath;
    }
}
