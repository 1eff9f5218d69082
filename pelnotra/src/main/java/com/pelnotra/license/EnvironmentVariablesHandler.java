/*
 * Reads and writes the license search path held in MES_LICENSE_FILE and LM_LICENSE_FILE. It
 * combines the process environment with a per-user store: the Windows registry key or, on Linux,
 * the properties file $HOME/.flexlmrc, which the constructor loads once. Lookups join the
 * environment and store values with the platform path separator and pass the result through
 * removeDuplicates. Writes target only MES_LICENSE_FILE, happen after a confirmation dialog from
 * the UI, and end the JVM. Outside Linux, the environment is changed by running setx on a
 * background thread through ExecuteCommanding, and the process output goes back to the UI.
 */
package com.pelnotra.license;

import com.sun.jna.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

public class EnvironmentVariablesHandler {

    public static final String MES_SPECIFIC_LICENSE_SPECIFICATION_NAME = "MES_LICENSE_FILE";
    public static final String GENERAL_LICENSE_SPECIFICATION_NAME = "LM_LICENSE_FILE";
    public static final String LICENSE_WIN_REGISTRY_KEY = "HKEY_CURRENT_USER\\Software\\FLEXlm License Manager";
    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    public static final String LICENSE_LINUX_REGISTRY_PATH = System.getProperty("user.home")+"/.flexlmrc";
    /**
     * Both %s slots take the variable name and then its raw value;
     * getEnvironmentLicenseDefinedWarning fills them.
     */
    private static final String MESSAGE_FLEXERA_LICENSE_SPEC_VARIABLE_DEFINED = "Warning: The environment variable %s with value '%s' exists on this system." + System.lineSeparator() + System.lineSeparator() +
            "The presence of this variable invalidates the selected configuration. " +
            "You can configure using this variable by selecting '" + LicenseManagerUI.MES_ENVIRONMENT_VARIABLE_CONFIG + "'.";
    private static final String MESSAGE_WIN_REGISTRY_ENTRY_FOUND = "Warning: The Flexera variable %s with value '%s' is specified in the Windows registry." + System.lineSeparator() + System.lineSeparator() +
            "The presence of this variable invalidates the selected configuration. " +
            "You can configure using this variable by selecting '" + LicenseManagerUI.MES_ENVIRONMENT_VARIABLE_CONFIG + "'.";
    /**
     * The second %s receives either "no value" or "value '...'", chosen by
     * getPlatformDepenendentRegistryWarning.
     */
    private static final String MESSAGE_LINUX_REGISTRY_ENTRY_FOUND = "Warning: The Flexera variable %s with %s is specified in $HOME/.flexlmrc." + System.lineSeparator() + System.lineSeparator() +
            "The presence of this variable invalidates the selected configuration. " +
            "You can configure using this variable by selecting '" + LicenseManagerUI.MES_ENVIRONMENT_VARIABLE_CONFIG + "'.";
    private static final String ENVIRONMENT_VARIABLE_CHANGED_REASON_MESSAGE = "Warning: You are about to change an environment variable." + System.lineSeparator() +
            "This type of change requires the restart of the license manager and the parent tool." + System.lineSeparator() +
            "Therefore, the License Manager will be closed. If you want to continue with configuration, " +
            "you have to restart the License Manager." + System.lineSeparator() + System.lineSeparator() +
            "If the License Manager was started from within an MES tool (e.g. MXAM), " +
            "this MES tool also requires a restart to enable the new configuration." + System.lineSeparator() + System.lineSeparator() +
            "Do you want to continue (with closing the License Manager)?";
    
    public static final String MESSAGE_GENERAL_FLEXERA_VALUE_DEFINED_MESSAGE =
            "Warning: The environment variable LM_LICENSE_FILE exists on this system." + System.lineSeparator() + System.lineSeparator() +
                    "The current configuration shows this variable's value. If you change it, the value will " +
                    "be saved in the MES_LICENSE_FILE to prevent a conflict with the configuration for other " +
                    "Flexera licensed tools. " + System.lineSeparator() + System.lineSeparator() +
                    "While the LM_LICENSE_FILE exists, you can only configure the license for MES tools by " +
                    "setting the MES_LICENSE_FILE variable. " +
                    "All other configurations in the License Manager will be invalid.";

    
    /**
     * Filled only on Linux by the constructor, so on other platforms it stays empty and every
     * lookup in it yields null. Writes change it in memory and then store the whole set back, so
     * other keys already in the file are written back with it.
     */
    private final Properties flexeraPropertiesInLinux = new Properties();
    private LicenseManagerUI ui;

    public EnvironmentVariablesHandler(LicenseManagerUI licenseManagerUI) {
        ui = licenseManagerUI;
        if (Platform.isLinux()) {
            loadFlexeraPropertiesInLinux();
        }
    }

    /**
     * A missing or unreadable file leaves the properties empty without any message. An IOException
     * during loading is only logged.
     */
    private void loadFlexeraPropertiesInLinux() {
        File configFile = new File(LICENSE_LINUX_REGISTRY_PATH);
        if (configFile.isFile() && configFile.canRead()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)){
                flexeraPropertiesInLinux.load(in);
            } catch (IOException ioe) {
                LicenseManagerUI.logWarn("Error during loading Flexera properties.", ioe);
            }
        }
    }

    /**
     * MES_LICENSE_FILE takes priority. LM_LICENSE_FILE is read only when MES_LICENSE_FILE gives
     * null from both the environment and the store. For example, with MES_LICENSE_FILE unset and
     * LM_LICENSE_FILE=27000@srv, the result is "27000@srv".
     */
    public String getFlexeraVariableValue() {
        String flexeraVariableValue = getFlexeraVariableValue(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME);
        if (null == flexeraVariableValue) {
            flexeraVariableValue = getFlexeraVariableValue(GENERAL_LICENSE_SPECIFICATION_NAME);
        }
        return flexeraVariableValue;
    }

    /**
     * The environment value comes first and the store value is appended after a path separator.
     * For example, on Windows an environment value "a;b" and a registry value "b;c" become
     * "a;b;b;c" before removeDuplicates. An empty environment value is skipped, but a store value
     * is appended even when it is empty.
     */
    public String getFlexeraVariableValue(String variable) {
        StringBuilder flexeraVarValue = new StringBuilder();

        String envVariable = getEnvironmentVariableValue(variable);
        if (envVariable != null && !envVariable.isEmpty()) {
            flexeraVarValue.append(envVariable);
        }

        String regVariable = getLicenseVariableInRegistry(variable);
        if (regVariable != null) {
            if (flexeraVarValue.length() != 0) {
                flexeraVarValue.append(File.pathSeparator);
            }
            flexeraVarValue.append(regVariable);
        }

        // Returning null instead of an empty string lets getFlexeraVariableValue() fall back to
        // LM_LICENSE_FILE.
        return (flexeraVarValue.length() == 0) ? null : removeDuplicates(flexeraVarValue.toString());
    }

    /**
     * Splits on the path separator and joins again with the same separator. The uniqueness comes
     * from the JavaUtilities splitter's unique handling.
     */
    private String removeDuplicates(String value) {
        List<String> values = new JavaUtilities.StringSplitter(File.pathSeparator).withUniqueHandling().split(value);
        return new JavaUtilities.StringJoiner(File.pathSeparator).join(values);
    }

    /**
     * Platforms other than Windows and Linux return null, so variableIsInRegistry is false there
     * and no store write is attempted.
     */
    private String getLicenseVariableInRegistry(String variable) {
        if (Platform.isWindows()) {
            return getLicenseVariableInWinRegistry(variable);
        } else if (Platform.isLinux()) {
            return getLicenseVariableInLinuxRegistry(variable);
        } else {
            return null;
        }
    }

    /**
     * Both arguments must be non-null; either may be empty. On Linux, "27000@srv" and "/opt/a.lic"
     * give "27000@srv:/opt/a.lic". Two empty strings give "", which clears the stored MES value.
     */
    public void setLicenseVariable(String serverIPValue, String licenseFileValue) {
        String concat = "";
        if (!serverIPValue.isEmpty()) {
            concat += serverIPValue;
        }
        if (!licenseFileValue.isEmpty()) {
            if (!concat.isEmpty()) {
                concat += File.pathSeparator;
            }
            concat += licenseFileValue;
        }
        setLicenseVariable(concat);
    }

    /**
     * Nothing is written unless the dialog returns OK. A store is only updated if LM_LICENSE_FILE
     * or MES_LICENSE_FILE already exists there. The JVM then exits even if a write only produced a
     * warning.
     */
    private void setLicenseVariable(String newValue) {
        // Any dialog result other than OK_OPTION returns without writing and without exiting.
        if (ui.warnDialog("Environment Variable changed", ENVIRONMENT_VARIABLE_CHANGED_REASON_MESSAGE) == JOptionPane.OK_OPTION) {
            if (variableIsInRegistry()) {
                setLicenseVariableInRegistry(newValue);
            }
            if (variableIsInEnvironment()) {
                setLicenseVariableInEnvironment(newValue);
            }
            // Runs after both write attempts, whatever their outcome. The setx thread started
            // before this call is not awaited.
            System.exit(0);
        }
    }

    /**
     * Either name being present is enough, even though only MES_LICENSE_FILE is written.
     */
    private boolean variableIsInRegistry() {
        return ((getLicenseVariableInRegistry(GENERAL_LICENSE_SPECIFICATION_NAME) != null) ||
                (getLicenseVariableInRegistry(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME) != null));
    }

    /**
     * Checks for null only, so a variable that is set but empty counts as present here.
     * getFlexeraVariableValue ignores such a value.
     */
    private boolean variableIsInEnvironment() {
        return ((getEnvironmentVariableValue(GENERAL_LICENSE_SPECIFICATION_NAME) != null) ||
                (getEnvironmentVariableValue(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME) != null));
    }

    private void setLicenseVariableInRegistry(String newValue) {
        if (Platform.isLinux()) {
            setLicenseVariableInLinuxRegistry(newValue);
        } else if (Platform.isWindows()) {
            setLicenseVariableInWinRegistry(newValue);
        } else {
            // Not reached from setLicenseVariable, because variableIsInRegistry is always false on
            // these platforms.
            throw new UnsupportedOperationException("Current OP not supported.");

        }

    }

    /**
     * The in-memory properties change before the writability check, so they change even when the
     * file is not written. A null or empty value removes the MES key. LM_LICENSE_FILE is left as
     * it is.
     */
    private void setLicenseVariableInLinuxRegistry(String newValue) {
        if (newValue == null || newValue.isEmpty()) {
            flexeraPropertiesInLinux.remove(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME);
        } else {
            flexeraPropertiesInLinux.put(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME, newValue);
        }
        File configFile = new File(LICENSE_LINUX_REGISTRY_PATH);

        // The file must already exist; it is never created here.
        if (configFile.isFile() && configFile.canWrite()) {
            
            try(OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
                // Properties.store rewrites the whole file with a header comment and a timestamp
                // line, so comments already in the file are not kept.
                flexeraPropertiesInLinux.store(out, "Flexera Properties");
            } catch (IOException ioe) {
                ui.writeWarning("Error during storing the Flexera properties: " + ioe.getMessage());
            }

        } else {
            ui.writeWarning("Not be able to config " + LICENSE_LINUX_REGISTRY_PATH + ". Please check your access rights.");
        }

    }

    private void setLicenseVariableInWinRegistry(String newValue) {
        // newValue must be non-null. An empty value deletes the MES value instead of writing an
        // empty string.
        if (newValue.isEmpty()) {
            removeLicenseVariableInRegistry();
        } else {
            try {
                // Registry errors become UI warnings and are not rethrown, so setLicenseVariable
                // still goes on to exit.
                WindowsRegistryUtils.addValue(LICENSE_WIN_REGISTRY_KEY, MES_SPECIFIC_LICENSE_SPECIFICATION_NAME, newValue);
            } catch (WindowsRegistryInaccessibleException e) {
                ui.writeWarning(e.getMessage());
            }
        }
    }

    private void removeLicenseVariableInRegistry() {
        try {
            WindowsRegistryUtils.deleteValue(LICENSE_WIN_REGISTRY_KEY, MES_SPECIFIC_LICENSE_SPECIFICATION_NAME);
        } catch (WindowsRegistryInaccessibleException e) {
            ui.writeWarning(e.getMessage());
        }
    }

    private void setLicenseVariableInEnvironment(String newValue) {
        if (Platform.isLinux()) {
            // the environment is left unchanged on Linux
        } else {
            // Outside Linux, an empty value is sent as two literal double-quote characters instead
            // of an empty argument.
            doSetLicenseVariableInEnvironment(newValue.isEmpty() ? "\"\"" : newValue);
        }
    }

    private void doSetLicenseVariableInEnvironment(String newValue) {
        // The array is the program, then the variable name, then the value, one element each, as
        // ExecuteCommanding expects; no shell is involved.
        SetEnvironmentVariableCommand command = new SetEnvironmentVariableCommand("setx", MES_SPECIFIC_LICENSE_SPECIFICATION_NAME, newValue);
        // The command runs asynchronously, and its completion is not checked here.
        new Thread(command).start();
    }

    /**
     * Inner class, so informSomeone can reach the outer handler's ui.
     */
    private class SetEnvironmentVariableCommand extends ExecuteCommanding {

        private final String[] command;

        private SetEnvironmentVariableCommand(String... command) {
            this.command = command;
        }

        @Override
        protected List<String[]> getCommands() {
            return Collections.singletonList(command);
        }

        @Override
        protected String getWholeCommand() {
            // Used only to name the command in the log message when it fails.
            return new JavaUtilities.StringJoiner(" ").join(Arrays.asList(command));
        }

        @Override
        protected void informSomeone(List<String> text) {
            // Called on the worker thread once the command has ended. The lines read from standard
            // output are joined with line separators.
            String joinedText = new JavaUtilities.StringJoiner(System.lineSeparator()).join(text);
            ui.writeOutput(joinedText);
        }

    }

    /**
     * Returns null when the key is absent, including on any non-Linux platform where the
     * properties were never loaded.
     */
    private String getLicenseVariableInLinuxRegistry(String variable) {
        return flexeraPropertiesInLinux.getProperty(variable);
    }

    private String getLicenseVariableInWinRegistry(String variable) {
        try {
            // Any exception is logged and turned into null, so a failed query looks the same as an
            // absent value.
            return WindowsRegistryUtils.queryValue(LICENSE_WIN_REGISTRY_KEY, variable);
        } catch (Exception rie) {
            LicenseManagerUI.logWarn("Registry request failed.", rie);
        }
        return null;
    }

    private String getEnvironmentVariableValue(String key) {
        // Returns null when the variable is unset.
        return System.getenv(key);
    }

    /**
     * The first match wins, in this order: environment MES, environment LM, store MES, store LM. A
     * variable that is set but empty in the environment still matches. The method returns "" when
     * nothing is found.
     */
    public String getEnvironmentLicenseDefinedWarning() {
        String mesLicenseFileValue = getEnvironmentVariableValue(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME);
        if (mesLicenseFileValue != null) {
            return String.format(MESSAGE_FLEXERA_LICENSE_SPEC_VARIABLE_DEFINED, MES_SPECIFIC_LICENSE_SPECIFICATION_NAME,
                    mesLicenseFileValue);
        }

        String lmLicenseFileValue = getEnvironmentVariableValue(GENERAL_LICENSE_SPECIFICATION_NAME);
        if (lmLicenseFileValue != null) {
            return String.format(MESSAGE_FLEXERA_LICENSE_SPEC_VARIABLE_DEFINED, GENERAL_LICENSE_SPECIFICATION_NAME,
                    lmLicenseFileValue);
        }

        String mesLicenseFromRegistry = getLicenseVariableInRegistry(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME);
        if (mesLicenseFromRegistry != null) {
            return getPlatformDepenendentRegistryWarning(MES_SPECIFIC_LICENSE_SPECIFICATION_NAME, mesLicenseFromRegistry);
        }

        String lmLicenseFromRegistry = getLicenseVariableInRegistry(GENERAL_LICENSE_SPECIFICATION_NAME);
        if (lmLicenseFromRegistry != null) {
            return getPlatformDepenendentRegistryWarning(GENERAL_LICENSE_SPECIFICATION_NAME, lmLicenseFromRegistry);
        }

        return "";
    }

    /**
     * Delegates unchanged, so it gives exactly the same result as
     * getEnvironmentLicenseDefinedWarning.
     */
    public String getEmptyEnvironmentLicenseDefinedWarning() {
        return getEnvironmentLicenseDefinedWarning();
    }

    /**
     * Only Windows and Linux produce a message; any other platform gets "". On Linux an empty
     * value is reported as "no value".
     */
    public String getPlatformDepenendentRegistryWarning(String flexeraVariableKey, String flexeraVariableValue) {
        if (Platform.isWindows()) {
            return String.format(MESSAGE_WIN_REGISTRY_ENTRY_FOUND, flexeraVariableKey, flexeraVariableValue);
        } else if (Platform.isLinux()) {
            if (flexeraVariableValue.isEmpty()) {
                return String.format(MESSAGE_LINUX_REGISTRY_ENTRY_FOUND, flexeraVariableKey, "no value");
            }
            return String.format(MESSAGE_LINUX_REGISTRY_ENTRY_FOUND, flexeraVariableKey, "value '" + flexeraVariableValue + "'");

        }
        return "";
    }

    public static String parseServerIPValues(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        for (String part : input.split(File.pathSeparator)) {
            if (part.contains("@")) {
                if (builder.length() != 0) {
                    builder.append(File.pathSeparator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * The complement of parseServerIPValues: it keeps entries without "@". For example,
     * "27000@srv:/opt/a.lic" becomes "/opt/a.lic". Empty entries between adjacent separators are
     * kept, so "a::b" stays "a::b".
     */
    public static String parseLicenseFileValues(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        for (String part : input.split(File.pathSeparator)) {
            if (!part.contains("@")) {
                if (builder.length() != 0) {
                    builder.append(File.pathSeparator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
