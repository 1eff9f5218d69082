/*
 * Keeps two string settings, a license server list and a license file or directory list, in a
 * Properties table that is backed by a UTF-8 file. The constructor only chooses the file path, so
 * the getters reflect the file only after loadConfigFile has run. loadConfigFile may first create
 * the file with default values. addConfiguration changes memory only, until saveConfigFile
 * rewrites the whole file with the help text as its header.
 */
package com.pelnotra.lismo3_0.api;

import com.pelnotra.lismo3_0.api.exceptions.ConfigurationFileDoesNotExistException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LismoConfig {

	public static final String LICENSE_SERVER_ID_KEY = "license_server_id";

	public static final String LICENSE_FILE_DIR_KEY = "license_file_dir";

	public static final String CONFIG_FILE_DEFAULT = "./lismo.config";

	/**
	 * The default path is relative to the process working directory and is replaced only by a
	 * non-blank constructor argument.
	 */
	private File configFile = new File(CONFIG_FILE_DEFAULT);

	public static final String LICENSE_SERVER_ID_DEFVAL = "";

	public static final String LICENSE_FILE_DIR_DEFVAL = "";

	private Properties configuration;

	public LismoConfig() {
		this(null);
	}
	
	public LismoConfig(String absoluteConfigFilePath) {
		super();
		// A null, empty or whitespace-only argument keeps the default, so "  " still means
		// ./lismo.config.
		if (absoluteConfigFilePath != null && !absoluteConfigFilePath.trim().isEmpty()) {
			this.configFile = new File(absoluteConfigFilePath);
		}
		
		configuration = new Properties();
	}

	public void loadConfigFile(boolean overwriteIfMissing) throws ConfigurationFileDoesNotExistException, IOException {
		if (!configFile.exists()) {
			// The defaults are written to disk first, so the load below reads a real file on both
			// paths.
			if (overwriteIfMissing) {
				addConfiguration(LICENSE_SERVER_ID_KEY, LICENSE_SERVER_ID_DEFVAL);
				addConfiguration(LICENSE_FILE_DIR_KEY, LICENSE_FILE_DIR_DEFVAL);
				saveConfigFile();
			} else {
				throw new ConfigurationFileDoesNotExistException(
						"The configuration file " + configFile + " does not exist.");
			}
		}

		// Properties.load merges into the existing table, so keys absent from the file keep any
		// value already set.
		try (Reader fileReader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
			configuration.load(fileReader);
		}

		String licenseFileDir = getConfiguration(LICENSE_FILE_DIR_KEY, false);
		if (licenseFileDir != null) {
			// File.getPath normalizes the value, for example removing a trailing separator, so on
			// Unix "./licenses/" becomes "./licenses".
			String converted = new File(licenseFileDir).getPath();
			if (!licenseFileDir.equals(converted)) {
				// This changes only the in-memory table; the file keeps the raw value until
				// saveConfigFile runs.
				addConfiguration(LICENSE_FILE_DIR_KEY, converted);
			}
		}
	}

	public void addConfiguration(String key, String value) {
		configuration.put(key, value);
	}

	public void saveConfigFile() throws IOException {

		try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
			// store writes every key, not only changed ones, and prefixes each help-text line with
			// # unless it already starts with # or !.
			configuration.store(fileWriter, getLicenseFileHelpText());
		}

	}

	/**
	 * The examples join entries with File.pathSeparator, so they show ':' on Unix and ';' on
	 * Windows, which matches how LismoSettings splits these values.
	 */
	public static String getLicenseFileHelpText() {
		StringBuilder sb = new StringBuilder();
		sb.append("#################################################################################################\n"
				+ " Lismo Configuration File\n" + " Usage examples:\n"
				+ "  The Server with IP '192.168.1.100' is to be used as a floating license server on port 27000:\n"
				+ "     license_server_id=27000@192.168.1.100\n" + "  The licenses reside in file './license.lic':\n"
				+ "     license_file_dir=./license.lic\n"
				+ "  Both 'localhost' and '192.168.1.100' are to be used as a floating license server on port 27000:\n"
				+ "     license_server_id=27000@localhost" + File.pathSeparator + "27000@192.168.1.100\n"
				+ "  The licenses reside in directory './licenses' and in file './license.lic':\n"
				+ "     license_file_dir=./licenses" + File.pathSeparator + "./license.lic\n\n"
				+ "  In case of a three server redundancy setup, use ',' as separator between each server entry.\n"
				+ "##################################################################################################\n");
		return sb.toString();
	}

	public String getConfiguration(String key, boolean useDefault) {
		
		// With useDefault set, a missing known key yields its DEFVAL constant instead of null,
		// while unknown keys still fall through to null.
		if(useDefault) {
			if(configuration.getProperty(key) == null) {
				if(key.equals(LICENSE_FILE_DIR_KEY)) {
					return LICENSE_FILE_DIR_DEFVAL;
				} else if(key.equals(LICENSE_SERVER_ID_KEY)) {
					return LICENSE_SERVER_ID_DEFVAL;
				}
			} 
		}
		
		return configuration.getProperty(key);
	}

	public String getLicenseLocation() {
		return getConfiguration(LICENSE_FILE_DIR_KEY, true);
	}

	public String getLicenseServers() {
		return getConfiguration(LICENSE_SERVER_ID_KEY, true);
	}

}
