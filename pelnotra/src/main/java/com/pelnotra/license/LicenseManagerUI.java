/*
 * Provides a Swing window for editing license settings: a license server list and a license file
 * or directory list, kept either in a properties file chosen per tool entry or in an environment
 * variable handled by envHandler. The constructor parses command-line options first, and those
 * options can end the JVM before any window exists: help and config-path flags print and exit, and
 * license file or server options write a config file and exit. Otherwise the constructor builds
 * the frame and preselects a combo entry. Selecting an entry sets selectedToolInformation and
 * loads its file into the single shared configuration Properties, whose two keys fill the text
 * fields. Save writes the normalized field values back into those properties and stores them, or
 * hands them to envHandler. Host ids and server tests go through licenseInformation, whose two
 * inner-class callbacks fill hostListArea, replace the output text and toggle the progress bar.
 */
package com.pelnotra.license;

import com.beust.jcommander.JCommander;
import com.pelnotra.license.FlexeraInformation.LmUtilFileNotFoundException;
import com.pelnotra.license.FlexeraInformation.LmUtilInformer;
import com.pelnotra.license.FlexeraInformation.ProgressListener;
import com.pelnotra.license.JavaUtilities.StringJoiner;
import com.pelnotra.license.JavaUtilities.StringSplitter;
import com.pelnotra.license.ToolLicenseInformation.ToolInformation;
import com.pelnotra.lismo3_0.api.LismoConfig;
import com.pelnotra.lismo3_0.api.LismoSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * main builds this class inside EventQueue.invokeLater, so component creation and every listener
 * below run on the event dispatch thread.
 */
public class LicenseManagerUI {

	/**
	 * Shown in the bottom-left label with a "v" prefix.
	 */
	private static final String LICENSE_MANAGER_VERSION = "2.7";

	private final static Logger LOG = Logger.getLogger(LicenseManagerUI.class.getName());

	/**
	 * Used both to clear the license fields and, through resetOutput, to empty the output area;
	 * trySaveConfigFile shows its success text only when the output area is empty.
	 */
	private static final String EMPTY_SETTINGS = "";

	/**
	 * Matched with a case-sensitive endsWith in both the file chooser filter and the directory
	 * scan, so a name ending in ".LIC" is not accepted.
	 */
	private static final String LICENSE_FILE_SUFFIX = ".lic";
	/**
	 * The values under both keys are lists joined with File.pathSeparator, which is ";" on Windows
	 * and ":" elsewhere.
	 */
	private static final String LICENSE_SERVER_ID_KEY = "license_server_id";
	private static final String LICENSE_FILE_DIR_KEY = "license_file_dir";
	/**
	 * The %s receives getFormattedInstallationInfo output such as "(id)". This is shown when the
	 * central entry is selected while the current tool-specific config is valid.
	 */
	private static final String MESSAGE_LOCAL_CONFIGURATION_FOUND = "Warning: Your tool specific configuration %s is not empty. It takes precedence over this central configuration, and therefore deactivates it."
			+ System.lineSeparator()
			+ System.lineSeparator()
			+ "If you want to use the central configuration instead, please empty the configuration fields of the tool specific configuration.";
	/**
	 * The %s receives the first failing entry from getInvalidLicensePath. The same text is used in
	 * the output area and in the save confirmation dialog.
	 */
	private static final String MESSAGE_LICENSE_DIRECTORY_INVALID = "Warning: Invalid MES license file or directory without valid license file(s) configured: "
			+ System.lineSeparator()
			+ "'%s'"
			+ System.lineSeparator()
			+ System.lineSeparator() + "If the configured directory is empty, the central configuration will be used instead.";
	private static final String MESSAGE_LICENSE_EMPTY_FIELDS = "Nothing was configured, therefore the central configuration will be used.";
	private static final String MESSAGE_LICENSE_VALID = "Found a valid MES license at the given location.";

	/**
	 * The %s receives either "" or " " plus "(id)", so the border reads "Configuration" or
	 * "Configuration (id)".
	 */
	private static final String CONFIG_BORDER_TEXT = "Configuration%s";

	/**
	 * One instance is reused for every selection. loadConfigFile clears and refills it,
	 * refreshLicenseConfigProperties and setConfigProperty update it, and saveConfigFile(File)
	 * stores it. Its two keys are also the baseline that propertyValuesAreChanged and revertAction
	 * compare against.
	 */
	private final Properties configuration;
	private final ToolLicenseInformation toolInformation;
	/**
	 * Created when the instance is initialized, before progressBar and hostListArea exist. The
	 * progress listener checks progressBar for null, and host ids are requested only after
	 * createHostListPanel has assigned hostListArea.
	 */
	private final FlexeraInformation licenseInformation = new FlexeraInformation(new LicenseManagerProgressListener(),
			new LicenseManagerInformer());
	/**
	 * Assigned in the constructor before createFrame, because building the combo, the config panel
	 * and the preselection all query it.
	 */
	private EnvironmentVariablesHandler envHandler;
	/**
	 * Combo text for the environment-variable entry. It is listed only while
	 * getFlexeraVariableValue() is non-null and is compared against the selected item to route
	 * saving to envHandler.
	 */
	public static final String MES_ENVIRONMENT_VARIABLE_CONFIG = "MES Environment Variable";

	/**
	 * This is null after the environment entry is chosen or when a tool key has no information.
	 * Saving to a file, license path validation and relative path resolution all depend on it
	 * being set.
	 */
	private ToolLicenseInformation.ToolInformation selectedToolInformation;
	private JTextField configrationDirField = new JTextField();
	private JTextField toolInstallationDirField = new JTextField();
	private JLabel licenseServerLabel = new JLabel();

	/**
	 * Holds server entries separated by File.pathSeparator; within one entry, comma-separated
	 * parts are kept together and only re-joined by formatRedundancyServerList.
	 */
	private JTextField licenseServerField = new JTextField();

	private JLabel licenseDirLabel = new JLabel();

	/**
	 * Holds license file or directory entries separated by File.pathSeparator; each entry is
	 * checked separately by getInvalidLicensePath.
	 */
	private JTextField licenseDirField = new JTextField();
	private JButton fileChooserButton = new JButton();
	private JButton saveButton = new JButton();

	private JTextArea outputTextArea = new JTextArea();
	private JButton revertButton = new JButton();

	/**
	 * Hidden until the "Advanced >>>" button is clicked; it holds the tool combo and the two
	 * directory display fields.
	 */
	private JComponent advancedArea;
	private JComboBox<String> toolCombo;

	private JFrame mainFrame;

	private JButton testServerButton;

	private JTextArea hostListArea;

	private JProgressBar progressBar;

	private JPanel configPanel;

	/**
	 * The order matters: steps that may call System.exit come before createFrame, so command-line
	 * modes never open a window. A parse error prints the message and usage and exits with -1.
	 */
	public LicenseManagerUI(String[] args) {
		LicenseManagerCliParameters parameters = new LicenseManagerCliParameters();
		JCommander jc = new JCommander(parameters);
		// Option names match regardless of case.
		jc.setCaseSensitiveOptions(false);
		try {
			jc.parse(args);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			jc.usage();
			System.exit(-1);
		}
		handleHelp(parameters, jc);
		String userDir = parameters.getUserDir();
		// A missing or empty user dir is passed on as null rather than as a File for "".
		this.toolInformation = new ToolLicenseInformation(
				userDir == null || userDir.isEmpty() ? null : new File(userDir));
		this.configuration = new Properties();
		this.envHandler = new EnvironmentVariablesHandler(this);
		// Runs with the parsed options and the current environment variable value, before any
		// configuration is written or the window is built.
		new LicenseServerTester(parameters, this.toolInformation, envHandler.getFlexeraVariableValue())
				.testLicenseConfig();
		handleLicenseSetup(parameters);
		createFrame();
		preselectToolInformation();
		enableFields();
	}

	/**
	 * Both flags end the program with status 0 before any configuration or window is touched; help
	 * is checked first, so it wins when both are given.
	 */
	private void handleHelp(LicenseManagerCliParameters parameters, JCommander jc) {
		if (parameters.isHelp()) {
			jc.usage();
			System.exit(0);
		}
		if (parameters.isGetLicenseConfigPath()) {
			System.out.println(LismoSettings.getCurrentLismoGlobalConfigDirectory());
			System.exit(0);
		}
	}

	/**
	 * Non-interactive setup runs only when at least one file or server option is given, and then
	 * both keys are overwritten; an empty list stores "". The configuration has not been loaded at
	 * this point, so the stored file holds only these two keys. The config for the user dir is
	 * preferred over the central one, and the process exits with 0 afterwards. Example: servers
	 * "27000@a" and "27001@b" are stored as "27000@a;27001@b" on Windows.
	 */
	private void handleLicenseSetup(LicenseManagerCliParameters parameters) {
		List<String> licenseFiles = parameters.getLicenseFiles();
		List<String> licenseServers = parameters.getLicenseServers();
		if (licenseFiles.isEmpty() && licenseServers.isEmpty()) {
			return;
		}
		setConfigProperty(LICENSE_FILE_DIR_KEY, licenseFiles);
		setConfigProperty(LICENSE_SERVER_ID_KEY, licenseServers);
		ToolInformation customizedToolInformation = toolInformation.getCurrentUserDirToolInformation();
		ToolInformation usedToolInformation = customizedToolInformation != null ? customizedToolInformation : toolInformation.getCentralToolInformation();
		saveConfigFile(usedToolInformation);
		System.exit(0);
	}

	/**
	 * Used both as the initial size and as the minimum size, so the window can grow but not shrink
	 * below 800x450.
	 */
	private static final int UI_WIDTH = 800;
	private static final int UI_HEIGHT = 450;

	public JFrame getFrame() {
		return mainFrame;
	}

	/**
	 * With DISPOSE_ON_CLOSE, closing the window frees it instead of calling System.exit, and the
	 * JVM ends once no other windows or non-daemon threads remain.
	 */
	private void createFrame() {
		mainFrame = new JFrame();
		mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		mainFrame.setTitle("MES License Manager");
		mainFrame.getContentPane().setLayout(new GridBagLayout());
		mainFrame.setSize(UI_WIDTH, UI_HEIGHT);
		mainFrame.setMinimumSize(new Dimension(UI_WIDTH, UI_HEIGHT));
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setResizable(true);
		mainFrame.setContentPane(createMainPanel());
	}

	private void show() {
		mainFrame.setVisible(true);
	}

	/**
	 * Stacks three rows: the config panel keeps its preferred height, the messages row takes all
	 * extra vertical space through weighty 1.0, and the buttons row stays at the bottom.
	 */
	private JComponent createMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setBackground(Color.WHITE);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 0.5;
		c.weighty = 0.0;
		c.insets = new java.awt.Insets(0, 5, 0, 5);
		c.gridx = 0;
		c.gridy = 0;
		mainPanel.add(createConfigPanel(), c);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new java.awt.Insets(0, 5, 0, 5);
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		mainPanel.add(createMessagesArea(), c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new java.awt.Insets(0, 5, 10, 5);
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 2;
		mainPanel.add(createBottomPanel(), c);
		return mainPanel;
	}

	private JComponent createTxtAreaToolInstallDir() {
		toolInstallationDirField.setEditable(false);
		toolInstallationDirField.setBackground(Color.WHITE);
		toolInstallationDirField.setToolTipText("Installation Directory");
		toolInstallationDirField.setBorder(null);
		return toolInstallationDirField;
	}

	private JComponent createTxtAreaConfigDir() {
		configrationDirField.setEditable(false);
		configrationDirField.setBackground(Color.WHITE);
		configrationDirField.setToolTipText("Configuration Directory");
		configrationDirField.setBorder(null);
		return configrationDirField;
	}

	/**
	 * The Advanced button and advancedArea share grid row 4, and only one of them is visible at a
	 * time. The small weightx of 0.005 keeps the column holding the Test Server and Browse buttons
	 * narrow.
	 */
	private JComponent createConfigPanel() {
		configPanel = new JPanel();
		configPanel.setBackground(Color.WHITE);
		configPanel.setBorder(BorderFactory.createTitledBorder("Configuration"));
		configPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		licenseServerLabel.setText("License Server (PORT@SERVER_IP):");
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new java.awt.Insets(15, 10, 5, 10);
		c.gridx = 0;
		c.gridy = 0;
		configPanel.add(licenseServerLabel, c);

		c.gridx = 0;
		c.gridy = 1;
		c.insets = new java.awt.Insets(0, 10, 5, 10);
		configPanel.add(createLicenseServerField(), c);

		c.weightx = 0.005;
		c.gridx = 1;
		c.gridy = 1;
		configPanel.add(createTestServerButton(), c);

		licenseDirLabel.setText("OR License File (Path to license folder or file):");
		c.weightx = 0.5;
		c.gridx = 0;
		c.gridy = 2;
		configPanel.add(licenseDirLabel, c);

		c.insets = new java.awt.Insets(0, 10, 15, 10);
		c.gridx = 0;
		c.gridy = 3;
		configPanel.add(createLicenseDirField(), c);

		c.weightx = 0.005;
		c.gridx = 1;
		c.gridy = 3;
		configPanel.add(createFileChooserButton(), c);

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.gridx = 0;
		c.gridy = 4;
		configPanel.add(createShowAdvancedOptionsButton(), c);

		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 4;
		advancedArea = createAdvancedArea();
		configPanel.add(advancedArea, c);
		advancedArea.setVisible(false);

		if (isFlexeraVariableInEnvironment()) {
			configPanel.setEnabled(false);
		}
		return configPanel;
	}

	/**
	 * The switch works one way only: the button hides itself and nothing in this class shows it
	 * again or hides the area.
	 */
	private JButton createShowAdvancedOptionsButton() {
		JButton showAdvancedOptionsButton = new JButton("Advanced >>>");
		showAdvancedOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				showAdvancedOptionsButton.setVisible(false);
				advancedArea.setVisible(true);
			}
		});
		return showAdvancedOptionsButton;
	}

	/**
	 * Assigns advancedArea itself, and createConfigPanel stores the returned value into the same
	 * field again.
	 */
	private JComponent createAdvancedArea() {
		advancedArea = new JPanel();
		advancedArea.setBackground(Color.WHITE);
		advancedArea.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridwidth = 2;
		c.insets = new Insets(0, 0, 8, 10);
		c.gridx = 0;
		c.gridy = 0;
		advancedArea.add(createToolCombo(), c);

		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		advancedArea.add(new JLabel("Configuration Directory:"), c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 1;
		c.gridy = 2;
		advancedArea.add(createTxtAreaConfigDir(), c);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.insets = new java.awt.Insets(0, 0, 0, 10);
		c.gridx = 0;
		c.gridy = 3;
		advancedArea.add(new JLabel("Tool Installation Directory:"), c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridx = 1;
		c.gridy = 3;
		advancedArea.add(createTxtAreaToolInstallDir(), c);
		return advancedArea;
	}

	/**
	 * Central selection handler. The environment entry fills the fields from the variable and
	 * picks one message. Any other entry loads that tool's config, may show an environment warning
	 * that also disables the fields, and for the central entry warns when a valid tool-specific
	 * config overrides it. The border title is recomputed on every change, so it is cleared again
	 * when the central or environment entry is chosen.
	 */
	private JComponent createToolCombo() {
		toolCombo = new JComboBox<String>();
		toolCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(getToolListContent()));
		toolCombo.setToolTipText("Choose an MES tool.");
		toolCombo.setBackground(Color.WHITE);
		toolCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String borderTitle = "";
				String selectedTool = getSelectedTool();
				if (MES_ENVIRONMENT_VARIABLE_CONFIG.equals(selectedTool)) {
					selectEnvironmentConfigurations();
					// Both normalized lists being empty means the variable yields no server and no
					// file entries.
					if (getLicenseServer().isEmpty() && getLicenseDir().isEmpty()) {
						writeWarning(envHandler.getEmptyEnvironmentLicenseDefinedWarning());
					} else if (envHandler.getFlexeraVariableValue("LM_LICENSE_FILE") != null && envHandler.getFlexeraVariableValue("MES_LICENSE_FILE") == null) {
						writeWarning(EnvironmentVariablesHandler.MESSAGE_GENERAL_FLEXERA_VALUE_DEFINED_MESSAGE);
					}else {
						resetOutput();
					}
				} else {
					// This reloads the fields from the selected tool's file before the environment
					// check, so that check's warning and disabling apply to freshly loaded values.
					chooseMESToolAction();
					warnIfEnvironmentLicenseDefined();
					// An empty selection is the placeholder that getToolListContent adds when
					// there are no entries.
					if (!selectedTool.isEmpty()) {
						if (ToolLicenseInformation.CENTRAL_CONFIG.equals(selectedTool)) {
							if (localLicenseValidConfigured()) {
								writeWarning(String.format(MESSAGE_LOCAL_CONFIGURATION_FOUND,
										getFormattedInstallationInfo(toolInformation.getCurrentSelectedToolInformation())));
							}
						} else {
							// Uses the tool just chosen by chooseMESToolAction through the null
							// fallback in getFormattedInstallationInfo.
							borderTitle = getFormattedInstallationInfo();
						}
					}
				}
				// Example: a borderTitle of "(id)" gives "Configuration (id)", and an empty one
				// gives "Configuration".
				configPanel.setBorder(BorderFactory.createTitledBorder(String.format(CONFIG_BORDER_TEXT, ((borderTitle.isEmpty() ? "" : " ") + borderTitle))));
			}
		});
		return toolCombo;
	}

	private String getSelectedTool() {
		return (String) toolCombo.getSelectedItem();
	}

	private void chooseMESToolAction() {
		selectConfigurations(getSelectedTool());
	}

	/**
	 * The environment entry has no config or installation directory, so both fields show "-".
	 * Setting selectedToolInformation to null makes doSaveSettings route through envHandler and
	 * makes validateLicenseDirectory skip its checks.
	 */
	private void selectEnvironmentConfigurations() {
		String envVariableValue = envHandler.getFlexeraVariableValue();
		licenseServerField.setText(EnvironmentVariablesHandler.parseServerIPValues(envVariableValue));
		licenseDirField.setText(EnvironmentVariablesHandler.parseLicenseFileValues(envVariableValue));
		configrationDirField.setText("-");
		configrationDirField.setToolTipText(
				"You have selected the configuration for the environment variable MES_LICENSE_FILE. In that case, no configuration dir is existing and necessary.");
		toolInstallationDirField.setText("-");
		toolInstallationDirField.setToolTipText(
				"You have selected the configuration for the environment variable MES_LICENSE_FILE. In that case, no installation dir is existing and necessary.");
		selectedToolInformation = null;
		switchEnabledState(true);
	}

	/**
	 * A null argument falls back to selectedToolInformation; the identifier is wrapped in
	 * parentheses, e.g. "(id)".
	 */
	private String getFormattedInstallationInfo(ToolInformation toolInformation) {
		if (toolInformation == null) {
			toolInformation = selectedToolInformation;
		}
		return "(" + toolInformation.createToolIdentifier() + ")";
	}

	private String getFormattedInstallationInfo() {
		return getFormattedInstallationInfo(null);
	}


	/**
	 * Revert is enabled on every key release, including keys such as arrows that do not change the
	 * text.
	 */
	private JComponent createLicenseServerField() {
		setLicenseServerField(getLicenseIPFromProperties());
		licenseServerField.setToolTipText(
				"Enter the port number and IP or server name of the floating license server. For example, 28000@192.168.1.101 or 27000@license.server.com");

		licenseServerField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
				revertButton.setEnabled(true);
			}
		});
		return licenseServerField;
	}

	/**
	 * Clicks are handled by fileChooserButtonActionPerformed.
	 */
	private JComponent createFileChooserButton() {
		fileChooserButton.setText("Browse...");
		fileChooserButton.setToolTipText("Select the file or directory to the license file.");
		fileChooserButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fileChooserButtonActionPerformed();
			}
		});

		return fileChooserButton;
	}

	/**
	 * Each key release revalidates the list, so the output area shows whether a valid license is
	 * found while the user types.
	 */
	private JComponent createLicenseDirField() {
		licenseDirField.setText(getLicenseDirFromProperties());
		licenseDirField.setToolTipText("Enter the path to the license file or directory.");

		licenseDirField.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
				validateLicenseDirectory();
				revertButton.setEnabled(true);
			}
		});
		return licenseDirField;
	}

	/**
	 * Clicks are handled by checkLicenseServerConfig.
	 */
	private Component createTestServerButton() {
		testServerButton = new JButton();
		testServerButton.setText("Test Server");
		testServerButton.setToolTipText("Check the connection to configured License Server.");
		testServerButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				checkLicenseServerConfig();
			}
		});
		return testServerButton;
	}

	/**
	 * The normalized server string is tested, not the raw field text. The informer given to
	 * licenseInformation at construction writes test results into the output area, and a missing
	 * lmutil only produces a warning.
	 */
	private void checkLicenseServerConfig() {
		String licenseServer = getLicenseServer();
		if (licenseServer.isEmpty()) {
			writeWarning("No license server configured.");
		} else {
			try {
				licenseInformation.testLicenseServer(licenseServer);
			} catch (LmUtilFileNotFoundException e) {
				writeWarning("Server could not be checked because of missing lmutil.");
			}
		}
	}

	/**
	 * Normalizes in two levels: the field is split at File.pathSeparator with the splitter's trim
	 * and unique options, and each piece is re-split at commas and re-joined with ",". Example on
	 * Windows: "a , b;c" becomes pieces "a , b" and "c", and the first is re-joined from its comma
	 * parts.
	 */
	private String getLicenseServer() {
		List<String> cleanedServers = new ArrayList<String>();
		for (String server : getUniqueFormattedServerList()) {
			cleanedServers.add(formatRedundancyServerList(server));
		}
		return new StringJoiner(File.pathSeparator).join(cleanedServers);
	}

	/**
	 * Uses the same split options as servers but has no comma level, so the result is the
	 * directory entries re-joined with File.pathSeparator.
	 */
	private String getLicenseDir() {
		return new StringJoiner(File.pathSeparator).join(getUniqueFormattedLicenseDirList());
	}

	private List<String> getUniqueFormattedServerList() {
		return getUniqueFormattedServerList(licenseServerField.getText());
	}

	/**
	 * Only the comma-separated parts inside one server entry are handled here; the entry order is
	 * kept.
	 */
	private String formatRedundancyServerList(String input) {
		return new StringJoiner(",").join(new StringSplitter(",").withTrim().split(input));
	}

	private List<String> getUniqueFormattedServerList(String input) {
		return new StringSplitter(File.pathSeparator)
				.withTrim()
				.withUniqueHandling()
				.split(input);
	}

	private List<String> getUniqueFormattedLicenseDirList() {
		return new StringSplitter(File.pathSeparator)
				.withTrim()
				.withUniqueHandling()
				.split(licenseDirField.getText());
	}

	/**
	 * The output panel gets 80% of the extra width and the host id panel 20%.
	 */
	private JComponent createMessagesArea() {
		JPanel messagesArea = new JPanel();
		messagesArea.setBackground(Color.WHITE);
		messagesArea.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.8;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		messagesArea.add(createOutputPanel(), c);

		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.2;
		c.gridx = 1;
		c.gridy = 0;
		messagesArea.add(createHostListPanel(), c);
		return messagesArea;
	}

	/**
	 * Host ids are requested while the panel is built, after hostListArea is assigned, because the
	 * informer's showHostIds writes straight into it. A missing lmutil leaves the list empty and
	 * shows a warning.
	 */
	private Component createHostListPanel() {
		JPanel hostListPanel = new JPanel();
		hostListPanel.setBackground(Color.WHITE);

		hostListPanel.setBorder(BorderFactory.createTitledBorder("Host and Dongle Ids"));
		hostListPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
		scrollPane.setBackground(Color.WHITE);
		scrollPane.setBorder(null);
		scrollPane.setEnabled(false);
		scrollPane.setFocusable(false);
		scrollPane.setPreferredSize(new java.awt.Dimension(50, 50));
		scrollPane.setHorizontalScrollBar(null);

		hostListArea = new JTextArea();
		hostListArea.setEditable(false);
		hostListArea.setColumns(20);
		hostListArea.setLineWrap(true);
		hostListArea.setRequestFocusEnabled(true);
		hostListArea.setVerifyInputWhenFocusTarget(false);

		scrollPane.setViewportView(hostListArea);
		try {
			licenseInformation.getHostIds();
		} catch (LmUtilFileNotFoundException e) {
			writeWarning("Host ids not determined because of missing lmutil.");
		}
		hostListArea.setToolTipText(
				"Here you see all available host ids for your license. Double click to copy this list into your clipboard.");
		hostListArea.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent e) {
				// Only a left-button double click copies; the whole list is copied, not a
				// selection.
				if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
					copyTextIntoClipboard(hostListArea);
					writeOutput("List of Host ids copied into Clipboard.");
				}
			}
		});
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new java.awt.Insets(5, 10, 5, 10);
		hostListPanel.add(scrollPane, c);

		return hostListPanel;
	}

	/**
	 * Passing null as owner means no callback is made when another program later replaces the
	 * clipboard contents.
	 */
	private void copyTextIntoClipboard(JTextComponent area) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(area.getText()), null);
	}

	private JPanel createOutputPanel() {
		JPanel outputPanel = new JPanel();
		outputPanel.setBackground(Color.WHITE);

		outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
		outputPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
		scrollPane.setBackground(Color.WHITE);
		scrollPane.setBorder(null);
		scrollPane.setEnabled(false);
		scrollPane.setFocusable(false);
		scrollPane.setHorizontalScrollBar(null);
		outputTextArea.setEditable(false);
		outputTextArea.setColumns(20);
		outputTextArea.setBorder(null);
		outputTextArea.setLineWrap(true);
		outputTextArea.setWrapStyleWord(true);
		outputTextArea.setDisabledTextColor(new java.awt.Color(111, 111, 111));
		outputTextArea.setRequestFocusEnabled(true);
		outputTextArea.setVerifyInputWhenFocusTarget(false);

		scrollPane.setViewportView(outputTextArea);
		outputTextArea.setToolTipText("Double click to copy this output into your clipboard.");
		// A left-button double click copies the whole output text, whatever color it was written
		// in.
		outputTextArea.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
					copyTextIntoClipboard(outputTextArea);
				}
			}
		});
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;

		c.insets = new java.awt.Insets(5, 10, 5, 10);
		outputPanel.add(scrollPane, c);
		return outputPanel;
	}

	/**
	 * Columns left to right are version, progress bar, Save, Revert and Close. The progress bar is
	 * indeterminate and stays hidden until LicenseManagerProgressListener shows it.
	 */
	private JComponent createBottomPanel() {
		JPanel bottomPanel = new JPanel();

		bottomPanel.setLayout(new GridBagLayout());
		bottomPanel.setBackground(Color.WHITE);

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.05;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new java.awt.Insets(5, 10, 0, 0);
		bottomPanel.add(createVersionLabel(), c);

		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setString(null);
		progressBar.setVisible(false);
		c.insets = new java.awt.Insets(5, 0, 0, 0);
		c.weightx = 0.75;
		c.gridx = 1;
		bottomPanel.add(progressBar, c);

		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.0;
		c.gridx = 2;
		c.insets = new java.awt.Insets(5, 15, 0, 0);
		bottomPanel.add(createSaveButton(), c);

		c.gridx = 3;
		bottomPanel.add(createRevertButton(), c);

		c.gridx = 4;
		c.insets = new java.awt.Insets(5, 15, 0, 2);
		bottomPanel.add(createCloseButton(), c);
		return bottomPanel;
	}

	private JComponent createVersionLabel() {
		JLabel versionLabel = new JLabel();
		versionLabel.setText("v" + LICENSE_MANAGER_VERSION);
		versionLabel.setForeground(java.awt.Color.GRAY);
		return versionLabel;
	}

	private JComponent createSaveButton() {
		saveButton.setText("Save");
		saveButton.setToolTipText("Save your current configuration.");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveAction();
			}
		});
		return saveButton;
	}

	private JComponent createRevertButton() {
		revertButton.setText("Revert");
		revertButton.setToolTipText("Revert your changes.");
		// Starts disabled; key releases in either license field enable it, and revertAction
		// disables it again.
		revertButton.setEnabled(false);
		revertButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				revertAction();
			}
		});
		return revertButton;
	}

	private JComponent createCloseButton() {
		JButton closeButton = new JButton();
		closeButton.setText("Close");
		// Disposes the window with no check for unsaved field changes.
		closeButton.setToolTipText("Close the license manager without saving.");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeAction();
			}
		});
		return closeButton;
	}

	/**
	 * Priority order is: environment variable present, then a valid tool-specific config, then the
	 * central config. The indices passed to setSelectedIndex follow the list built by
	 * getToolListContent, where the environment entry comes first when present.
	 */
	private void preselectToolInformation() {
		if (isFlexeraVariableInEnvironment()) {
			selectEnvironmentConfigurations();
			toolCombo.setSelectedIndex(0);
		} else if (localLicenseValidConfigured()) {
			selectConfigurations(ToolLicenseInformation.CURRENT_INSTALLATION_CONFIG);
			toolCombo.setSelectedIndex(1);
		} else {
			selectConfigurations(ToolLicenseInformation.CENTRAL_CONFIG);
			toolCombo.setSelectedIndex(0);
		}
	}

	/**
	 * Returns false when there is no current tool information; otherwise LismoSettings decides
	 * from that tool's config file.
	 */
	private boolean localLicenseValidConfigured() {
		ToolInformation currentSelectedToolInformation = toolInformation.getCurrentSelectedToolInformation();
		if (currentSelectedToolInformation != null) {
			return LismoSettings.isValidConfiguration(currentSelectedToolInformation.configFile);
		}
		return false;
	}

	/**
	 * While the environment variable exists this always reports a change, so Save always proceeds
	 * and Revert always reloads. Otherwise the stored strings are compared with the normalized
	 * field values, so edits that normalize back to the stored text count as no change.
	 */
	private boolean propertyValuesAreChanged() {
		if (isFlexeraVariableInEnvironment()) {
			return true;
		}
		return !getLicenseDirFromProperties().equals(getLicenseDir())
				|| !getLicenseIPFromProperties().equals(getLicenseServer());
	}

	private void saveAction() {
		if (!propertyValuesAreChanged()) {
			writeOutput("No values have been changed.");
			return;
		}
		saveSettings();
	}

	private void saveSettings() {
		// Choosing No or closing the dialog skips the save.
		if (JOptionPane.YES_OPTION == showDialogIfInvalidPathFound()) {
			doSaveSettings();
		}
	}

	/**
	 * Returns YES without asking when nothing is configured, when a server is configured, or when
	 * every license path checks out. Only an invalid path with an empty server list triggers the
	 * Yes/No dialog, which has no parent and is centered on the screen.
	 */
	private int showDialogIfInvalidPathFound(){
		//nothing configured, nothing to check
		if(getLicenseServer().isEmpty() && getLicenseDir().isEmpty()){
			return JOptionPane.YES_OPTION;
		}

		String invalidLicensePath = getInvalidLicensePath();
		if (invalidLicensePath != null && getLicenseServer().isEmpty()) {
			return JOptionPane.showConfirmDialog(
					null,
					String.format(MESSAGE_LICENSE_DIRECTORY_INVALID, invalidLicensePath) + "\n\n Would you like to save the configuration anyways?",
					"Invalid License Configuration", JOptionPane.YES_NO_OPTION);
		}
		return JOptionPane.YES_OPTION;
	}

	/**
	 * Saves to one of two places: the environment entry goes to envHandler, and other entries go
	 * to their config file. When neither applies, because no tool information is selected, nothing
	 * is saved. For the central config the inputs are first normalized and made absolute. A
	 * tool-specific config keeps relative entries, which isLicensePathValid resolves against the
	 * tool installation.
	 */
	private void doSaveSettings() {
		if (MES_ENVIRONMENT_VARIABLE_CONFIG.equals(getSelectedTool())) {
			envHandler.setLicenseVariable(getLicenseServer(), getLicenseDir());
		} else if (selectedToolInformation != null) {
			if (!isLocalConfigured()) {
				try {
					validateAndReformatInput();
				}catch (InvalidPathException ipe){
					// Stops before the properties are changed, so the stored file and the revert
					// baseline stay as they were.
					writeWarning("Not saved due to invalid path found. " + ipe.getInput());
					return;
				}
			}
			refreshLicenseConfigProperties();
			saveConfigFile();
		}
	}

	/**
	 * The server field is rewritten first, then directory entries are made absolute and normalized
	 * again. If Paths.get throws, the server field has already been rewritten while the directory
	 * field keeps its text.
	 */
	private void validateAndReformatInput() throws InvalidPathException {
		licenseServerField.setText(getLicenseServer());
		replaceConfiguredFileToAbsolutePath();
		licenseDirField.setText(getLicenseDir());
	}

	private void replaceConfiguredFileToAbsolutePath() throws InvalidPathException {
		List<String> filesWithAbsolutePath = new ArrayList<String>();
		for(String dir : getUniqueFormattedLicenseDirList()){
			// toAbsolutePath resolves against the JVM working directory; with a working directory
			// of C:\app, "licenses" becomes "C:\app\licenses".
			String absoluteDir = Paths.get(dir).toAbsolutePath().toString();
			filesWithAbsolutePath.add(absoluteDir);
		}
		licenseDirField.setText(new StringJoiner(File.pathSeparator).join(filesWithAbsolutePath));
	}

	/**
	 * The lookup may return null for an unknown key, which selectConfiguration handles by clearing
	 * and disabling the fields.
	 */
	private void selectConfigurations(String toolKey) {
		selectedToolInformation = toolInformation.getToolInformation(toolKey);
		selectConfiguration();
	}

	/**
	 * For a known tool it loads the file into the shared properties before filling the fields,
	 * because setLicenseFields reads from them. Otherwise it empties every field and disables
	 * editing.
	 */
	private void selectConfiguration() {
		if (selectedToolInformation != null) {
			loadConfigFile();
			setLicenseFields();
			setToolPathField();
			enableFields();
		} else {
			clearLicenseFields();
			clearToolPathField();
			resetOutput();
			disableFields();
		}
	}


	private void closeAction() {
		mainFrame.dispose();
	}

	/**
	 * The environment case re-reads the variable. Otherwise the fields are refilled from the
	 * properties, which hold the values from the last load or the last successful refresh before
	 * saving.
	 */
	private void revertAction() {
		if (isFlexeraVariableInEnvironment()) {
			selectEnvironmentConfigurations();
			writeOutput("Your changes have been reverted.");
		} else if (propertyValuesAreChanged()) {
			setLicenseFields();
			writeOutput("Your changes have been reverted.");
		} else {
			writeOutput("No values have been changed.");
		}
		revertButton.setEnabled(false);
	}

	/**
	 * The filter lets directories through so the user can navigate, and either a file or a folder
	 * can be approved. An approved choice replaces the whole field, dropping any other entries.
	 * Validation runs even when the dialog is cancelled.
	 */
	private void fileChooserButtonActionPerformed() {
		JFileChooser fileChooser = new JFileChooser();
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "License file (*.lic)";
			}

			public boolean accept(File f) {
				return f.isDirectory() || (f.isFile() && f.getName().endsWith(LICENSE_FILE_SUFFIX));
			}
		};
		fileChooser.setFileFilter(filter);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		int result = fileChooser.showOpenDialog(mainFrame.getContentPane());

		if (result == JFileChooser.APPROVE_OPTION) {
			licenseDirField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
		validateLicenseDirectory();
	}

	/**
	 * Checks entries in field order and returns the first failing one; it returns null when all
	 * pass or the list is empty.
	 */
	private String getInvalidLicensePath() {
		for (String singleLicenseDirFile : getUniqueFormattedLicenseDirList()) {
			if (!isLicensePathValid(new File(singleLicenseDirFile))) {
				return singleLicenseDirFile;
			}
		}
		return null;
	}

	/**
	 * Uses contains, so any combo text that includes the central key counts as central; the
	 * environment entry therefore counts as local.
	 */
	private boolean isLocalConfigured() {
		return !getSelectedTool().contains(ToolLicenseInformation.CENTRAL_CONFIG);
	}

	/**
	 * A path that does not exist is retried as a child of the tool installation, e.g. "lic" under
	 * installation "C:\tool" becomes "C:\tool\lic". A directory passes if any directly contained
	 * *.lic file passes isLismoLicenseFile; subfolders are not searched. A file passes on its
	 * content alone, whatever its suffix.
	 */
	private boolean isLicensePathValid(File licenseFile) {
		if (!licenseFile.exists()) {
			if(selectedToolInformation == null){
				return false;
			}
			// a path that does not exist as given is tried relative to the tool installation
			File installationFile = selectedToolInformation.toolInstallationFile;
			if (installationFile == null || !installationFile.exists()) {
				return false;
			}
			licenseFile = new File(installationFile, licenseFile.getPath());
			if (!licenseFile.exists()) {
				return false;
			}
		}
		if (licenseFile.isDirectory()) {
			File[] listOfFiles = licenseFile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(LICENSE_FILE_SUFFIX);
				}
			});
			// null when the folder cannot be listed
			for (File file : listOfFiles == null ? new File[0] : listOfFiles) {
				if (isLismoLicenseFile(file)) {
					return true;
				}
			}
		} else if (licenseFile.isFile()) {
			if (isLismoLicenseFile(licenseFile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * FileReader uses the platform default charset. A line counts only if it starts with one of
	 * the three keywords in column one, so leading spaces defeat the match. Any read error is
	 * logged as SEVERE and counts as not a license file.
	 */
	private boolean isLismoLicenseFile(File licenseFile) {
		try(BufferedReader br = new BufferedReader(new FileReader(licenseFile))) {
		    String line;
		    while ((line = br.readLine()) != null) {
		    	if (line.startsWith("FEATURE") || line.startsWith("INCREMENT") || line.startsWith("USE_SERVER")) {
		    		return true;
		    	}
		    }
		} catch (Exception e) {
			logCrit(null, e);
		}
		return false;
	}

	/**
	 * The output is cleared first, so only the latest result is visible. With no tool information
	 * or no tool key, as for the environment entry, nothing is shown. An empty list gives a
	 * message only when the server list is also empty and a tool-specific entry is selected.
	 */
	private void validateLicenseDirectory() {
		resetOutput();
		String licenseDir = getLicenseDir();
		if (selectedToolInformation == null || selectedToolInformation.toolKey == null) {
			return;
		}
		if (licenseDir.isEmpty()) {
			if (getLicenseServer().isEmpty() && isLocalConfigured()) {
				writeOutput(MESSAGE_LICENSE_EMPTY_FIELDS);
			}
		}else{
			String invalidLicensePath = getInvalidLicensePath();
			if(invalidLicensePath != null) {
				writeOutput(String.format(MESSAGE_LICENSE_DIRECTORY_INVALID, invalidLicensePath));
			}else {
				writeOutput(MESSAGE_LICENSE_VALID);
			}
		}
	}

	/**
	 * An empty string from envHandler means there is nothing to warn about; otherwise the warning
	 * replaces the output and editing is disabled.
	 */
	private void warnIfEnvironmentLicenseDefined() {
		String environmentLicenseDefinedWarning = envHandler.getEnvironmentLicenseDefinedWarning();
		if (!environmentLicenseDefinedWarning.isEmpty()) {
			writeWarning(environmentLicenseDefinedWarning);
			disableFields();
		}
	}

	/**
	 * Each write replaces the whole output text, and the color applies to the entire area, not to
	 * the new line only.
	 */
	public void resetOutput() {
		writeOutput(EMPTY_SETTINGS);
	}

	public void writeOutput(String text) {
		writeOutput(text, Color.BLACK);
	}

	public void writeWarning(String text) {
		writeOutput(text, new Color(200, 0, 0));
	}

	private void writeOutput(String text, Color color) {
		outputTextArea.setForeground(color);
		outputTextArea.setText(text);
	}

	/**
	 * A non-null value is the sign that the variable is set; an empty value still counts as set.
	 */
	private boolean isFlexeraVariableInEnvironment() {
		return envHandler.getFlexeraVariableValue() != null;
	}

	/**
	 * Properties.load merges into existing entries, hence the clear. On a read error the exception
	 * is logged and the output is still cleared. A missing file leaves empty properties, so the
	 * fields then show nothing.
	 */
	private void loadConfigFile() {
		if(selectedToolInformation == null){
			return;
		}
		File configFile = selectedToolInformation.configFile;
		if (configFile.exists()) {
			try (
					InputStreamReader in = new InputStreamReader(
							new FileInputStream(configFile),
							StandardCharsets.UTF_8);
				) {
				// Properties.load adds to the existing entries, so the last tool's are cleared first.
				configuration.clear();
				configuration.load(in);
			} catch (IOException ex) {
				logCrit(null, ex);
			}
			resetOutput();
		} else {
			writeOutput("Config file does not exist [" + configFile.getAbsolutePath() + "].");
			configuration.clear();
		}
	}

	private void saveConfigFile() {
		saveConfigFile(selectedToolInformation);
	}

	/**
	 * A missing parent directory is created first. If creation fails, the warning is written but
	 * the write is still attempted, and the resulting failure text replaces the warning in the
	 * output area.
	 */
	private void saveConfigFile(ToolInformation selectedToolInformation) {
		File configFile = selectedToolInformation.configFile;
		if (!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
			writeWarning("Configuration could not be saved because parent directory 'lismo' could not be created (configFile='" + configFile.getAbsolutePath() + "').");
		}
		trySaveConfigFile(configFile);
	}

	/**
	 * The success text appears only if nothing else is in the output area, so an earlier message,
	 * such as the missing-file notice from loadConfigFile, stays visible after a successful save.
	 */
	private void trySaveConfigFile(File configFile) {
		try {
			saveConfigFile(configFile);
			if (outputTextArea.getText().isEmpty()) {
				writeOutput("Config file saved [" + configFile.getAbsolutePath() + "].");
			}
		} catch (Exception ex) {
			logCrit(null, ex);
			writeOutput("Config file could not be saved [" + configFile.getAbsolutePath() + "].");
		}
	}

	/**
	 * Properties.store writes the help text as a comment header followed by a date comment line,
	 * then the escaped entries; the UTF-8 writer matches the charset used by loadConfigFile.
	 */
	private void saveConfigFile(File configFile) throws IOException {
		try (OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(configFile),
				StandardCharsets.UTF_8)
		) {
			configuration.store(out, LismoConfig.getLicenseFileHelpText());
		}
	}

	/**
	 * Returns null for a key that is absent from the file and "" only when the key is null; the
	 * two property getters below turn null into "".
	 */
	private String getConfigProperty(String key) {
		if (key != null && configuration != null) {
			return configuration.getProperty(key);
		}
		return "";
	}

	/**
	 * Joins with File.pathSeparator and no trimming; an empty list stores "", and one entry is
	 * stored as is.
	 */
	private void setConfigProperty(String key, List<String> entries) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String entry : entries) {
			if (first) {
				first = false;
			} else {
				builder.append(File.pathSeparator);
			}
			builder.append(entry);
		}
		setConfigProperty(key, builder.toString());
	}

	private void setConfigProperty(String key, String value) {
		if (key != null) {
			configuration.setProperty(key, value);
		}
	}

	private String getLicenseDirFromProperties() {
		String licenseDir = getConfigProperty(LICENSE_FILE_DIR_KEY);
		if (licenseDir == null) {
			licenseDir = "";
		}
		return licenseDir;
	}

	private String getLicenseIPFromProperties() {
		String licenseIP = getConfigProperty(LICENSE_SERVER_ID_KEY);
		if (licenseIP == null) {
			licenseIP = "";
		}
		return licenseIP;
	}

	private void setLicenseDirToProperties(String value) {
		setConfigProperty(LICENSE_FILE_DIR_KEY, value);
	}

	private void setLicenseIPToProperties(String value) {
		setConfigProperty(LICENSE_SERVER_ID_KEY, value);
	}

	/**
	 * The environment entry comes first when the variable is set, then every key from
	 * toolInformation. A single "" is added when both are absent, so the combo always has at least
	 * one item.
	 */
	private String[] getToolListContent() {
		List<String> toolList = new ArrayList<String>();

		String envVariableValue = envHandler.getFlexeraVariableValue();
		if (envVariableValue != null) {
			toolList.add(MES_ENVIRONMENT_VARIABLE_CONFIG);
		}
		toolList.addAll(toolInformation.getAllKeys());
		if (toolList.size() == 0) {
			toolList.add("");
		}
		return toolList.toArray(new String[toolList.size()]);
	}

	private void setLicenseFields() {
		licenseDirField.setText(getLicenseDirFromProperties());
		setLicenseServerField(getLicenseIPFromProperties());
	}

	private void setLicenseServerField(String text) {
		licenseServerField.setText(text);
	}

	private void clearLicenseFields() {
		licenseDirField.setText(EMPTY_SETTINGS);
		setLicenseServerField(EMPTY_SETTINGS);
	}

	/**
	 * Requires a non-null selectedToolInformation; the same paths go into the tooltips so long
	 * values can still be read in full.
	 */
	private void setToolPathField() {
		String pathToConfigDir = selectedToolInformation.toolVersionFile.toString();
		configrationDirField.setText(pathToConfigDir);
		configrationDirField.setToolTipText(pathToConfigDir);

		String installationDirectory = selectedToolInformation.getToolInstallationDirectory();
		toolInstallationDirField.setText(installationDirectory);
		toolInstallationDirField.setToolTipText(installationDirectory);
	}

	/**
	 * setText(null) empties a Swing text field.
	 */
	private void clearToolPathField() {
		configrationDirField.setText(null);
		toolInstallationDirField.setText(null);
	}

	/**
	 * Stores the normalized field values, which also becomes the new baseline for
	 * propertyValuesAreChanged and revertAction.
	 */
	private void refreshLicenseConfigProperties() {
		setLicenseDirToProperties(getLicenseDir());
		setLicenseIPToProperties(getLicenseServer());
	}

	/**
	 * Test Server, Revert and the combo are not part of this set, so the user can still switch
	 * entries or test a server while the fields are disabled.
	 */
	private void switchEnabledState(boolean state) {
		licenseDirField.setEnabled(state);
		licenseServerField.setEnabled(state);
		saveButton.setEnabled(state);
		fileChooserButton.setEnabled(state);
		licenseDirLabel.setEnabled(state);
		licenseServerLabel.setEnabled(state);
	}

	/**
	 * Returns the JOptionPane constant for OK, Cancel or a closed dialog, shown over the main
	 * frame.
	 */
	public int warnDialog(String title, String warnMessage) {
		return JOptionPane.showConfirmDialog(mainFrame, warnMessage, title, JOptionPane.OK_CANCEL_OPTION);
	}

	private void enableFields() {
		switchEnabledState(true);
	}

	private void disableFields() {
		switchEnabledState(false);
	}

	static void logWarn(String text, Throwable t) {
		LOG.log(Level.WARNING, text, t);
	}

	/**
	 * A null text logs only the throwable.
	 */
	static void logCrit(String text, Throwable t) {
		LOG.log(Level.SEVERE, text, t);
	}

	/**
	 * The null checks cover calls made before createBottomPanel has created the bar; the
	 * visibility checks skip calls that would not change anything.
	 */
	private class LicenseManagerProgressListener implements ProgressListener {

		@Override
		public void showProgressBar() {
			if (progressBar != null && !progressBar.isVisible()) {
				progressBar.setVisible(true);
			}
		}

		@Override
		public void hideProgressBar() {
			if (progressBar != null && progressBar.isVisible()) {
				progressBar.setVisible(false);
			}
		}

	}

	/**
	 * Both callbacks replace the whole text of their area instead of appending.
	 */
	private class LicenseManagerInformer implements LmUtilInformer {

		@Override
		public void showHostIds(String hostids) {
			hostListArea.setText(hostids);
		}

		@Override
		public void showResultOfTestServer(String testServerResult) {
			writeOutput(testServerResult);
		}

	}

	/**
	 * The constructor may end the JVM for help, config-path or setup options, so show is reached
	 * only in interactive mode.
	 */
	public static void main(String[] args) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				LicenseManagerUI licenseManagerUi = new LicenseManagerUI(args);
				licenseManagerUi.show();
			}
		});
	}

}
