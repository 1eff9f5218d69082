/*
 * Formats the file name into its message and also keeps it in a field, so catch code can read it
 * back through getFileName.
 */
package com.pelnotra.lismo3_0.api.exceptions;

public class LismoSettingsFileCouldNotBeSavedException extends LismoException {

	private static final String MESSAGE = "The settings file %s could not be saved.";

	private static final long serialVersionUID = -4671335578467714514L;

	private String fileName;
	
	public LismoSettingsFileCouldNotBeSavedException(String settingsFileName) {
		super(String.format(MESSAGE, settingsFileName), null);
		this.fileName = settingsFileName;
	}

	public String getFileName() {
		return fileName;
	}
}
