/*
 * Builds an index of the tool configurations found under the per-user MES folder, keyed by strings
 * like "MXAM [4.2]", and picks one of them as the current tool. The constructor first walks the
 * folder tree and records a ToolInformation for the parent of each folder named lismo. It then
 * marks the current entry, either from the given user directory or from the entry whose
 * installation path equals the folder holding LicenseManagerUI. The current entry is moved in the
 * shared informations map to its key plus the " (current tool)" suffix. getAllKeys adds the
 * central configuration, then sorts and caches the key list on its first call.
 */
package com.pelnotra.license;

import com.pelnotra.lismo3_0.api.LismoSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ToolLicenseInformation {
    private static final String LISMO_CONFIG_DIR = "lismo";
    public static final String LISMO_CONFIG_FILE_NAME = "lismo.config";
    private static final String TOOL_IDENTIFIER_PATTERN = "%s [%s]";
    private static final String PROFILE_FILE_NAME = "profiles.ini";
    private static final String INSTALL_PATH_KEY = "installation_path";
    private static final String VERSION_KEY = "version";
    /**
     * Built with central=true, so its config file lies directly in the global config folder and
     * not under a lismo subfolder; it joins the map only when getAllKeys runs.
     */
    private final ToolInformation centralToolInformation = new ToolInformation(
            new File(LismoSettings.getCurrentLismoGlobalConfigDirectory()), true);
    /**
     * Stays null when neither the user directory nor the UI location identifies a tool.
     */
    private ToolInformation toolInformationOfCurrentSelectedTool;
    private String currentSelectedToolKey;
    /**
     * Maps each tool key to its information; a later entry with the same key replaces the earlier
     * one.
     */
    private final Map<String, ToolInformation> informations = new HashMap<>();

    public static final String CENTRAL_CONFIG = "Central Configuration";
    public static final String CURRENT_INSTALLATION_CONFIG = "(current tool)";
    /**
     * Filled once by getAllKeys as a fixed-size list; later changes to informations don't show in
     * it.
     */
    private List<String> keys;

    private ToolInformation currentUserDirToolInformation;

    /**
     * The scan must run before marking, because the fallback searches the map and the explicit
     * path removes a scanned entry with the same key.
     */
    public ToolLicenseInformation(File userDir) {
        String mesUserDirectory = getMESUserDirectory();
        File userRootDir = new File(mesUserDirectory);
        initiateToolVersionMap(userRootDir);
        markCurrentActiveToolInformation(userDir);
    }

    private void markCurrentActiveToolInformation(File userDir) {
        if (userDir != null && userDir.isDirectory()) {
            // With ignoreDuplicate set, an entry already scanned under this key is replaced
            // without a warning and is then moved to the suffixed key. For example, .../MXAM/4_2
            // becomes "MXAM [4.2]" and then "MXAM [4.2] (current tool)".
            this.currentUserDirToolInformation = createToolInformation(userDir, true);
            markToolInformationOfCurrentSelectedTool(this.currentUserDirToolInformation);
        } else {
            markToolInformationOfCurrentSelectedTool();
        }
    }

    public ToolInformation getCentralToolInformation() {
        return centralToolInformation;
    }

    public ToolInformation getCurrentUserDirToolInformation() {
        return currentUserDirToolInformation;
    }

    private void markToolInformationOfCurrentSelectedTool() {
        markToolInformationOfCurrentSelectedTool(null);
    }

    private void markToolInformationOfCurrentSelectedTool(ToolInformation customizedToolInformation) {
        if (customizedToolInformation != null) {
            toolInformationOfCurrentSelectedTool = customizedToolInformation;
            // Removing the plain key keeps the tool from being listed twice.
            informations.remove(customizedToolInformation.toolKey);
            currentSelectedToolKey = customizedToolInformation.toolKey + " " + CURRENT_INSTALLATION_CONFIG;
            informations.put(currentSelectedToolKey, toolInformationOfCurrentSelectedTool);
        } else {
            Map.Entry<String, ToolInformation> entry = getToolInformationForUILocation();
            // If no entry matches, both current-tool fields stay null and no key gets the suffix.
            if (entry != null) {
                toolInformationOfCurrentSelectedTool = entry.getValue();
                // Only the fallback sets this field here; on the explicit path the caller has
                // already set it.
                currentUserDirToolInformation = toolInformationOfCurrentSelectedTool;
                informations.remove(entry.getKey());
                currentSelectedToolKey = entry.getKey() + " " + CURRENT_INSTALLATION_CONFIG;
                informations.put(currentSelectedToolKey, toolInformationOfCurrentSelectedTool);
            }
        }

    }

    /**
     * Iterates a HashMap, so if several entries share the UI location, which one is returned is
     * not fixed.
     */
    private Map.Entry<String, ToolInformation> getToolInformationForUILocation() {
        File licenseManagerUILocation = getLicenseManagerUILocation();
        if (licenseManagerUILocation != null) {
            for (Map.Entry<String, ToolInformation> entry : informations.entrySet()) {
                File installationFile = entry.getValue().toolInstallationFile;
                // File.equals compares pathnames without resolving them, so two differently
                // written paths to one folder don't match.
                if (installationFile != null && installationFile.equals(licenseManagerUILocation)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public ToolInformation getCurrentSelectedToolInformation() {
        return toolInformationOfCurrentSelectedTool;
    }

    /**
     * Yields the folder holding the jar or class directory that LicenseManagerUI was loaded from;
     * for .../app/lib/ui.jar that is .../app/lib.
     */
    private File getLicenseManagerUILocation() {
        CodeSource codeSource = LicenseManagerUI.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            return null;
        }
        try {
            String path = codeSource.getLocation().toURI().getPath();
            return new File(path).getParentFile();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * With APPDATA set to C:\Data, this returns "C:\Data/MES/"; an unset or blank APPDATA falls
     * back to user.home.
     */
    private String getMESUserDirectory() {
        // first try to resolve path from environment:
        String appDataDirectory = System.getenv("APPDATA");

        if (appDataDirectory == null || appDataDirectory.trim().length() == 0) {
            // just in case there is no environment variable for this path, use user.home
            appDataDirectory = System.getProperty("user.home");
        }

        return appDataDirectory + "/MES/";
    }

    /**
     * Recursion stops at a folder named lismo and records its parent, so for
     * .../MES/MXAM/4_2/lismo the recorded folder is .../MES/MXAM/4_2. Folders below a lismo folder
     * are never searched.
     */
    private void initiateToolVersionMap(File folder) {
        if (!folder.isDirectory()) {
            return;
        }
        if (folder.getName().equals(LISMO_CONFIG_DIR)) {
            File versionFolder = folder.getParentFile();
            createToolInformation(versionFolder);
        } else {
            File[] subFolders = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            // null when the folder cannot be listed
            for (File subFolder : subFolders == null ? new File[0] : subFolders) {
                initiateToolVersionMap(subFolder);
            }
        }

    }

    private ToolInformation createToolInformation(File toolVersionFile) {
        return createToolInformation(toolVersionFile, false);
    }

    /**
     * Two folders can yield one key, as MXAM/4_2 and MXAM/4.2 both give "MXAM [4.2]"; the later
     * one wins, and a warning is logged unless ignoreDuplicate is set.
     */
    private ToolInformation createToolInformation(File toolVersionFile, boolean ignoreDuplicate) {
        ToolInformation toolInformation = new ToolInformation(toolVersionFile);
        if (informations.containsKey(toolInformation.toolKey) && !ignoreDuplicate) {
            LicenseManagerUI.logWarn("Tool key is already existing: " + toolInformation.toolKey, null);
        }
        informations.put(toolInformation.toolKey, toolInformation);
        return toolInformation;
    }

    /**
     * A linear scan that also finds the current tool under its suffixed key; a path that doesn't
     * exist returns null without a search.
     */
    public ToolInformation getToolInformation(File toolInstallationFile) {
        if (toolInstallationFile == null || !toolInstallationFile.exists()) {
            return null;
        }
        for (ToolInformation tool : informations.values()) {
            if (tool.toolInstallationFile != null && tool.toolInstallationFile.equals(toolInstallationFile)) {
                return tool;
            }
        }
        return null;
    }

    public ToolInformation getToolInformation(String toolKey) {
        // Any key that contains the suffix maps to the current tool, whatever the rest of the key
        // says; a null key throws NullPointerException.
        if (toolKey.contains(CURRENT_INSTALLATION_CONFIG)) {
            return toolInformationOfCurrentSelectedTool;
        } else {
            return informations.get(toolKey);
        }
    }

    public List<String> getAllKeys() {
        if (keys == null) {
            // The central entry enters the map here, so containsToolInformation(CENTRAL_CONFIG) is
            // false before the first call.
            if (!informations.containsKey(CENTRAL_CONFIG)) {
                informations.put(CENTRAL_CONFIG, centralToolInformation);
            }
            String[] arraykeys = informations.keySet().toArray(new String[informations.size()]);
            Arrays.sort(arraykeys, new ToolKeyComparator());
            keys = Arrays.asList(arraykeys);
        }
        return keys;
    }

    /**
     * Orders the central configuration first, then the current tool, then the rest newest first.
     * Keys with two dots compare by number, so "MXAM [4.10.0]" comes before "MXAM [4.2.0]". Keys
     * with fewer dots fall back to reversed string order, so "MXAM [4.2]" precedes "MXAM [4.10]".
     */
    private class ToolKeyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            if (currentSelectedToolKey != null && o1.equals(currentSelectedToolKey)) {
                if (o2.equals(CENTRAL_CONFIG)) {
                    return 1;
                }
                return -1;
            } else if (currentSelectedToolKey != null && o2.equals(currentSelectedToolKey)) {
                if (o1.equals(CENTRAL_CONFIG)) {
                    return -1;
                }
                return 1;
            } else if (o1 == null || o1.equals(CENTRAL_CONFIG)) {
                return -1;
            } else if (o2 == null || o2.equals(CENTRAL_CONFIG)) {
                return 1;
            } else {
                // Comparing o2 to o1 makes the order descending.
                return new ToolVersion(o2).compareTo(new ToolVersion(o1));
            }

        }
    }

    /**
     * Checks raw map keys, so the current tool is found only under its suffixed key.
     */
    public boolean containsToolInformation(String toolKey) {
        return informations.containsKey(toolKey);
    }

    private enum Tool {
        MXAM, MXAM_DRIVE, MoRe, MXRAY, MTEST, MQC;
        public static final String DEFAULT = "MES TOOL";

        /**
         * Given a tool version file location is can guess the parent file which is named like the tool. This method does the heuristic to find the correct name for this. If no parent can be found or no tool is matching the {@link #DEFAULT} identifier is
         * returned.
         *
         * @param toolVersionFile
         * @return the tool name or {@value #DEFAULT}
         */
        public static String getToolName(File toolVersionFile) {
            if (toolVersionFile == null || !toolVersionFile.isDirectory()) {
                return DEFAULT;
            }
            File parentFile = toolVersionFile.getParentFile();
            if (parentFile == null) {
                return DEFAULT;
            }
            String parentFilename = parentFile.getName();
            for (Tool tool : Tool.values()) {
                // Matching ignores case but returns the constant's own spelling, so a parent named
                // "more" yields "MoRe".
                if (parentFilename.equalsIgnoreCase(tool.name())) {
                    return tool.name();
                }
            }
            return DEFAULT;
        }

    }

    /**
     * Describes one tool version folder: its key, the installation path and version from
     * profiles.ini, and the location of its lismo config file.
     */
    public static class ToolInformation {
        public static final String DEFAULT_VERSION = "1.0";
        public final String toolKey;
        public final File toolVersionFile;
        public File toolInstallationFile;
        /**
         * Becomes null when profiles.ini exists but has no version entry, because getProperty
         * returns null for an absent key.
         */
        public String version = DEFAULT_VERSION;

        public final File configFile;

        public ToolInformation(File toolVersionFile) {
            this(toolVersionFile, false);
        }

        /**
         * toolVersionFile must be assigned first, since both the key and the profile reading
         * depend on it.
         */
        public ToolInformation(File toolVersionFile, boolean central) {
            this.toolVersionFile = toolVersionFile;
            this.toolKey = createToolIdentifier();
            readFromProfileFile();
            this.configFile = getConfigFile(central);
        }

        private File getConfigFile(boolean central) {
            if (central) {
                return Paths.get(toolVersionFile.toString(), LISMO_CONFIG_FILE_NAME).toFile();
            } else {
                return Paths.get(toolVersionFile.toString(), LISMO_CONFIG_DIR, LISMO_CONFIG_FILE_NAME).toFile();
            }
        }

        protected String createToolIdentifier() {
            if (!toolVersionFile.isDirectory()) {
                return "[not resolved]";
            }
            // A folder named 4_2 under a parent named MXAM gives "MXAM [4.2]".
            String version = toolVersionFile.getName().replace("_", ".");
            String tool = Tool.getToolName(toolVersionFile);
            return String.format(ToolLicenseInformation.TOOL_IDENTIFIER_PATTERN, tool, version);
        }

        /**
         * The file is read with Properties.load, which treats backslashes as escapes, so Windows
         * paths in it need doubled backslashes or forward slashes. On a read failure the error is
         * logged and the installation path stays null.
         */
        private void readFromProfileFile() {
            File profilesFile = new File(toolVersionFile.toString(), PROFILE_FILE_NAME);
            if (!profilesFile.exists()) {
                toolInstallationFile = null;
                return;
            }
            String installationDirectory = null;
            try (FileInputStream profilesFileInputStream = new FileInputStream(profilesFile);) {
                Properties profilesConfig = new Properties();
                profilesConfig.load(profilesFileInputStream);
                installationDirectory = profilesConfig.getProperty(INSTALL_PATH_KEY);
                version = profilesConfig.getProperty(VERSION_KEY);
                profilesConfig.clear();
            } catch (Exception e) {
                LicenseManagerUI.logCrit(null, e);
            }
            toolInstallationFile = installationDirectory != null ? new File(installationDirectory) : null;

        }

        /**
         * Returns display text: "-" when no path is known, and a "(not existing) " prefix when the
         * path is missing on disk.
         */
        public String getToolInstallationDirectory() {
            if (toolInstallationFile == null) {
                return "-";
            }
            if (!toolInstallationFile.exists()) {
                return "(not existing) " + toolInstallationFile.toString();
            }
            return toolInstallationFile.toString();
        }
    }

}
