package com.pelnotra.lismo3_0.api;

import com.pelnotra.lismo3_0.api.exceptions.ConfigurationFileDoesNotExistException;
import com.pelnotra.lismo3_0.api.exceptions.LismoSettingsFileCouldNotBeLoadedException;
import com.pelnotra.lismo3_0.api.exceptions.LismoSettingsFileCouldNotBeSavedException;
import com.pelnotra.lismo3_0.api.exceptions.LismoSettingsFileNotFoundException;
import com.pelnotra.lismo3_0.internal.FlexeraApiAccess;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Data model for the lismo settings. The settings are read from the lismo.config file
 * and can also be set from the application using lismo.
 */
public class LismoSettings {

	private LismoConfig lismoConfig;

	private String lismoConfigFilePath;

	
	/**
	 * Creates a new instance of lismo settings, using the data from the lismo settings (lismo.config) file. If that
	 * configuration is not valid, the lismo global config is used instead.
	 * @param lismoConfigFilePath the path of the settings file 
	 * @throws LismoSettingsFileNotFoundException if the file specified by pathname does not denote an existing file
	 * @throws LismoSettingsFileCouldNotBeLoadedException if the file specified by pathname cannot be loaded
	 */ 
	public LismoSettings(String lismoConfigFilePath) throws LismoSettingsFileNotFoundException, LismoSettingsFileCouldNotBeLoadedException {
		// Passing true creates a missing file with empty values instead of raising
		// LismoSettingsFileNotFoundException.
		this.lismoConfigFilePath = lismoConfigFilePath;

		lismoConfig = new LismoConfig(lismoConfigFilePath);
		loadConfigFromFile(true);
		
		// config file has neither a usable license file nor a license server
		// use global config
		Path globalLicenseFilePath = getGlobalLicenseFilePath();
		// The fallback happens only when the local file names no existing license file, no
		// directory holding a file, and no non-empty server id.
		if(globalLicenseFilePath != null && !isValidConfigured(lismoConfig)) {

			// fall back to lismo global config in final install location
			this.lismoConfigFilePath = globalLicenseFilePath.toString();
			lismoConfig = new LismoConfig(globalLicenseFilePath.toString());
			loadConfigFromFile(true);
		}
	}

	/**
	 * Checks whether file path is an valid configuration file. 
     * @param file configuration file
	 * @return true if 'file' is a valid configuration file
	 */
	public static boolean isValidConfiguration(File file) {

		// These checks run first because loadConfigFile(false) throws on a missing file.
		if(!file.exists() || !file.canRead() || !file.isFile()) {
			return false;
		}
		
		LismoConfig lismoConfig = new LismoConfig(file.getAbsolutePath());
		
		try {
			lismoConfig.loadConfigFile(false);
		} catch (Exception e) {
			// a config that cannot be loaded is treated as invalid
			return false;
		}
		
		return isValidConfigured(lismoConfig);
	}
	
	private Path getGlobalLicenseFilePath() {
		String currentLismoGlobalConfigDirectory = LismoSettings.getCurrentLismoGlobalConfigDirectory();
		if(currentLismoGlobalConfigDirectory == null) {
			return null;
		}
		
		return Paths.get(currentLismoGlobalConfigDirectory, "lismo.config");
	}
	
	/**
	 * A configuration is valid if one license location exists or the server id string is
	 * non-empty. The servers themselves are not contacted.
	 */
	private static boolean isValidConfigured(LismoConfig lismoConfig) {
		return 
				licenseFileFound(getLicenseFilePaths(lismoConfig)) 
				|| 
				(getLicenseServerIds(lismoConfig) != null && !getLicenseServerIds(lismoConfig).isEmpty());
	}
	
	private static boolean licenseFileFound(String licenseFiles) {
		
		if(licenseFiles == null || licenseFiles.isEmpty()) {
			return false;
		}
		
		// Entries use the platform path separator. For example, "./licenses:./license.lic" on Unix
		// yields two entries.
		for (String licenseFileOrFolder : licenseFiles.split(File.pathSeparator)) {
			File file = new File(licenseFileOrFolder);
			
			if(file.isFile()) {
				return true;
			}
		
			if(file.isDirectory()) {
				
				// a directory only counts if it contains at least one file
				File[] licenseFilesInDirectory = file.listFiles(new OnlyFileFilter());
				return licenseFilesInDirectory.length > 0;
			}

		}
		
		return false;
	}

	/**
	 * A missing file maps to a not-found exception with created=false. Read errors keep their
	 * cause.
	 */
	private void loadConfigFromFile(boolean overwriteIfMissing) throws LismoSettingsFileNotFoundException, LismoSettingsFileCouldNotBeLoadedException {
		try {
			lismoConfig.loadConfigFile(overwriteIfMissing);
		} catch (ConfigurationFileDoesNotExistException e) {
			throw new LismoSettingsFileNotFoundException(lismoConfigFilePath, false);
		} catch (IOException e) {
			throw new LismoSettingsFileCouldNotBeLoadedException(lismoConfigFilePath, e);
		}
	}
	
	/**
	 * Returns lismo library directory
	 */
	public static String getLismoLibraryDirectory() {
		Path lismoLibraryDirectory = FlexeraApiAccess.getLismoLibraryDirectory();
		if(lismoLibraryDirectory == null) {
			return null;
		}
		
		return lismoLibraryDirectory.toString();
	}
	
	/**
	 * Returns lismo global config directory of lismo installation
	 */
	public static String getCurrentLismoGlobalConfigDirectory() {
		// The restore step runs before the null check and handles a null path itself.
		Path configFilePath = FlexeraApiAccess.getGlobalLicenseConfigDirectory();
	
		restoreOldConfigIfNecessary(configFilePath);
		
		if(configFilePath == null) {
			return null;
		}
		
		return configFilePath.toString();
	}
	
	/**
	 * Copies 3.0/lismo.config up one level only when lismo.config is absent there, so an existing
	 * file is never overwritten. Copy failures leave the directory as it was.
	 */
	private static void restoreOldConfigIfNecessary(Path configFilePath) {
		if(configFilePath == null) {
			return;
		}
		
		File newLocation = new File(configFilePath.toFile(), "./lismo.config");
		if(newLocation.exists()) {
			return;
		}
		
		File oldLocation = new File(configFilePath.toFile(), "3.0/./lismo.config");
		if(!oldLocation.exists()) {
			return;
		}
		
		try {
			Files.copy(oldLocation.toPath(), newLocation.toPath());
		} catch (IOException e) {
			// ignore, continue with new config file
		}
	}

	/** 
	 * Saves the configuration to disk.
	 * @throws LismoSettingsFileCouldNotBeSavedException if the configuration could not be written
	 */
	public void saveConfigToFile() throws LismoSettingsFileCouldNotBeSavedException {
		// Any failure, including runtime exceptions, becomes one exception that carries only the
		// file path.
		try {
			lismoConfig.saveConfigFile();
		} catch (Exception e) {
			throw new LismoSettingsFileCouldNotBeSavedException(lismoConfigFilePath);
		}
	}

	public String getLicenseFilePaths() {
		return getLicenseFilePaths(lismoConfig);
	}

	/**
	 * This returns the raw value, or null when the key is absent. No default is applied.
	 */
	public static String getLicenseFilePaths(LismoConfig lismoConfig) {
		return lismoConfig.getConfiguration(LismoConfig.LICENSE_FILE_DIR_KEY, false);
	}
	
	/**
	 * Changes stay in memory until saveConfigToFile is called.
	 */
	public void setLicenseFilePath(String licenseFilePaths) {
		lismoConfig.addConfiguration(LismoConfig.LICENSE_FILE_DIR_KEY, licenseFilePaths);
	}

	public String getLicenseServerIds() {
		return getLicenseServerIds(lismoConfig);
	}
	
	public static String getLicenseServerIds(LismoConfig lismoConfig) {
		return lismoConfig.getConfiguration(LismoConfig.LICENSE_SERVER_ID_KEY, false);
	}
	
	public void setLicenseServerIds(String licenseServerIds) {
		lismoConfig.addConfiguration(LismoConfig.LICENSE_SERVER_ID_KEY, licenseServerIds);
	}
		
	/**
	 * Subdirectories are excluded, so a folder that holds only folders does not count as a license
	 * location.
	 */
	private static class OnlyFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	}
	
}
